/*
 * Draws a filled circle that grows from nothing to full size while fading out, repeating every
 * second.
 */
package com.altavo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import android.animation.ValueAnimator;

public class PulseCircleDrawable extends ViewAnimationController {
    float scale = 1;
    int alpha = 255;

    @Override
    public List createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();

        // Both animators run for 1000 ms with a linear interpolator and repeat forever (-1 is
        // ValueAnimator.INFINITE), so scale and alpha stay in step: at 500 ms scale is 0.5 and
        // alpha is 127.
        ValueAnimator popGrowAnimator = ValueAnimator.ofFloat(0f, 1f);
        popGrowAnimator.setInterpolator(new LinearInterpolator());
        popGrowAnimator.setDuration(1000);
        popGrowAnimator.setRepeatCount(-1);
        popGrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                scale = (float) animation.getAnimatedValue();
                invalidateView();
            }
        });
        animators.add(popGrowAnimator);
        popGrowAnimator.start();

        ValueAnimator alphaAnimator = ValueAnimator.ofInt(255, 0);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.setDuration(1000);
        alphaAnimator.setRepeatCount(-1);
        alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                alpha = (int) animation.getAnimatedValue();
                invalidateView();
            }
        });
        animators.add(alphaAnimator);
        alphaAnimator.start();

        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setAlpha(alpha);
        // Scaling about the view centre makes the circle grow outward from the middle; the radius
        // is inset by 4 pixels, e.g. 46 for a 100-pixel-wide view.
        canvas.scale(scale, scale, getViewWidth() / 2, getViewHeight() / 2);

        paint.setAlpha(alpha);
        canvas.drawCircle(getViewWidth() / 2, getViewHeight() / 2, getViewWidth() / 2 - 4, paint);
    }
}
