/*
 * Draws a loading indicator of three circles in a row that pulse in size while the whole view
 * spins. createAnimators starts a pulse animator that writes the shared scale field and
 * invalidates the view, and a rotation animator that turns the view itself. draw reads scale on
 * every redraw, so each pulse step shows on the next frame. Both animators loop with a 1000 ms
 * period.
 */
package com.altavo;

import android.animation.ValueAnimator;
import android.animation.ObjectAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class WaitingState extends ViewAnimationController{

    /**
     * Current circle scale, written by the pulse animator and read by draw; it stays 0.5 until the
     * first animation update.
     */
    float scale= 0.5f;

    @Override
    public List createAnimators() {
        final List list = new ArrayList();

        // Scale rises from 0.5 to 1.0 and falls back to 0.5 within each second, so each repeat
        // starts where the last ended and the pulse has no jump.
        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.5f, 1.0f, 0.5f);
        valueAnimator.setDuration(1000);
        valueAnimator.setRepeatCount(-1); // repeat forever
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (Float) animation.getAnimatedValue();
                invalidateView();
            }
        });
        valueAnimator.start();

        // Rotates the view through one full turn per second. Both animators are already started
        // when returned; the list gives the caller handles to them.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(getView(), "rotation", 0, 180.0f, 360.0f);
        objectAnimator.setDuration(1000);
        objectAnimator.setRepeatCount(-1); // repeat forever
        objectAnimator.start();

        list.add(valueAnimator);
        list.add(objectAnimator);

        return list;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Circle centers sit at centerX - 3r, centerX and centerX + 3r, where r is a tenth of the
        // width: a width of 200 gives r = 20 and centers 60 apart, leaving a gap of one radius
        // between circles at full scale.
        final float radius = getViewWidth() / 10;
        final float centerX = getViewWidth() / 2;
        final float centerY = getViewHeight() / 2;
        float translation = radius * 2;

        canvas.save();
        // Translating before scaling makes each circle shrink about its own center rather than
        // toward the canvas origin; save and restore keep one circle's transform from carrying
        // over to the next.
        canvas.translate(centerX - translation - radius, centerY);
        canvas.scale(scale, scale);
        canvas.drawCircle(0, 0, radius, paint);
        canvas.restore();

        canvas.save();
        canvas.translate(centerX, centerY);
        canvas.scale(scale, scale);
        canvas.drawCircle(0, 0, radius, paint);
        canvas.restore();

        canvas.save();
        canvas.translate(centerX + translation + radius, centerY);
        canvas.scale(scale, scale);
        canvas.drawCircle(0, 0, radius, paint);
        canvas.restore();
    }
}
