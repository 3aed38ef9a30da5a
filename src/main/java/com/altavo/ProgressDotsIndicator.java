/*
 * Animates three dots that each grow from nothing to full size while fading in, one second per
 * cycle, repeating without end and staggered so the dots pulse in turn. createAnimators builds and
 * starts two animators per dot, six in all. Their listeners write into the inherited scales and
 * alphas arrays and request a redraw. draw then switches the paint to a 3-pixel outline before
 * handing over to the parent drawing.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ProgressDotsIndicator extends TripleDotsDrawable {

    @Override
    public List<ValueAnimator> createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();
        // Start offsets per dot. Dot 1 begins 200 ms after dot 0 and dot 2 begins 400 ms after it,
        // so at t = 600 ms dot 0 is at scale 0.6, dot 1 at 0.4 and dot 2 at 0.2.
        long[] delays = {0, 200, 400};

        for (int i = 0; i < 3; i++) {
            final int index = i;

            ValueAnimator scaleAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
            scaleAnimation.setInterpolator(new LinearInterpolator());
            scaleAnimation.setDuration(1000);
            // -1 is ValueAnimator.INFINITE, so the animation restarts every 1000 ms until it is
            // cancelled.
            scaleAnimation.setRepeatCount(-1);
            scaleAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            scaleAnimation.setStartDelay(delays[i]);
            scaleAnimation.start();

            ValueAnimator alphaAnimation = ValueAnimator.ofInt(0, 255);
            alphaAnimation.setInterpolator(new LinearInterpolator());
            alphaAnimation.setDuration(1000);
            alphaAnimation.setRepeatCount(-1);
            alphaAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphas[index] = (int) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            alphaAnimation.setStartDelay(delays[i]);
            alphaAnimation.start();

            animators.add(scaleAnimation);
            animators.add(alphaAnimation);
        }

        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);

        super.draw(canvas, paint);
    }
}
