/*
 * Draws three circles in a row that bounce vertically in a staggered wave. Three looping float
 * animators each write one circle's vertical centre into offsets and request a redraw. draw then
 * translates each circle to that y value.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class BouncingDotsLoader extends ViewAnimationController {
    /**
     * Vertical centre of each circle in view coordinates; the values stay 0 until the animators
     * run, so the dots start at the top edge.
     */
    float[] offsets = new float[3];

    @Override public List createAnimators() {
        List list = new ArrayList();
        int size = getViewWidth();
        // Matches the radius in draw, since 2 * 4.0f is 8. Example: a width of 100 gives a radius
        // of about 15.33, so each dot rises about 30.7 pixels above mid-height and returns.
        float radius = (size - 2 * 4.0f) / 6;
        // Delays 70 ms apart start the dots one after another and produce the wave.
        int[] delays = new int[]{70, 140, 210};

        for (int i = 0; i < 3; i = i + 1) {
            final int index = i;
            ValueAnimator anim =ValueAnimator.ofFloat(getViewHeight() / 2, getViewHeight() / 2 - 2.0f * radius,
                    getViewHeight() / 2);
            anim.setDuration(600);
            anim.setRepeatCount(-1);
            anim.setStartDelay(delays[i]);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate( ValueAnimator animator) {
                    offsets[index] = (float)animator.getAnimatedValue();
                    invalidateView();
                }
            });
            anim.start();
            list.add(anim);
        }
        return list;
    }

    @Override public void draw(Canvas canvas, Paint paint) {
        float circleRadius = (getViewWidth() - 8.0f) / 6;
        float centerX      = getViewWidth() / 2;
        float left         = centerX - (circleRadius * 2 + 4.0f);

        for (int i = 0; i < 3; i = i + 1) {
            canvas.save();
            canvas.translate(left + (2.0f * circleRadius + 1 * 4.0f) * i,
                    offsets[i]);
            canvas.drawCircle(0, 0, circleRadius, paint);
            canvas.restore();
        }

    }
}
