/*
 * Draws a 3-by-3 grid in which each circle pulses in size and opacity together. For each circle,
 * createAnimators starts one float animator for scale and one int animator for alpha with the same
 * delay and duration. These write into scales and alphas, and draw reads slot i*3+j for row i,
 * column j. Eighteen animators are returned, two per circle.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ScaleAlphaDotGridLoader extends ViewAnimationController {
    int[]   alphas = new int[]{
            255,
            255,
            255,

            255,
            255,
            255,

            255,
            255,
            255,
    };
    /**
     * Scale factor per circle, where 1.0 is the full radius; indexed like alphas.
     */
    float[] scales = new float[]{1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f,
            1.0f, 1.0f};

    @Override public List createAnimators() {
        List  animators = new ArrayList();
        int[] delays    = new int[]{-60, 250, -170, 480, 310, 30, 460, 780, 450};
        int[]                 durations   = new int[]{
                720,
                1020,
                1280,

                1420,
                1450,
                1180,

                870,
                1450,
                1060,
        };
        for (int i = 0; i < 9; i = i + 1) {
            final int index = i;
            // Shrinks the circle to half size and back in each cycle.
            ValueAnimator scaleAnimator =ValueAnimator.ofFloat(1.0f, 0.5f, 1.0f);
            scaleAnimator.setDuration(durations[i]);
            scaleAnimator.setRepeatCount(-1);
            scaleAnimator.setStartDelay(delays[i]);
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animator) {
                    scales[index] = (float)(animator.getAnimatedValue());
                    invalidateView();
                }
            });
            scaleAnimator.start();
            animators.add(scaleAnimator);

            // With four values the keyframes fall at fractions 0, 1/3, 2/3 and 1. The faintest
            // point, 122, therefore lands at two-thirds of the cycle, while the smallest scale
            // lands at one-half.
            ValueAnimator alphaAnimator =ValueAnimator.ofInt(255, 210, 122, 255);
            alphaAnimator.setDuration(durations[i]);
            alphaAnimator.setRepeatCount(-1);
            alphaAnimator.setStartDelay(delays[i]);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animator) {
                    alphas[index] = (int)(animator.getAnimatedValue());
                    invalidateView();
                }
            });
            alphaAnimator.start();
            animators.add(alphaAnimator);
        }
        return animators;
    }

    @Override public void draw(Canvas canvas, Paint paint) {
        // Same geometry as the alpha-only grid: a width of 100 gives a radius of 14 and centres at
        // 18, 50 and 82 on both axes.
        float circleRadius = (getViewWidth() - 2 * 8.0f) / 6;
        float centerX      = getViewWidth() / 2;
        float left         = centerX - (circleRadius * 2 + 4.0f);

        float bottom       = getViewWidth() / 2 - (circleRadius * 2 + 4.0f);

        for (int i = 0; i < 3; i = i + 1) {
            for (int j = 0; j < 3; j = j + 1) {
                canvas.save();
                canvas.translate(left + (2.0f * circleRadius + 1 * 4.0f) * j,
                        bottom + (2.0f * circleRadius + 1 * 4.0f) * i);
                // Scaling after the translate shrinks the circle about its own centre, because it
                // is drawn at the origin.
                canvas.scale(scales[i * 3 + j], scales[i * 3 + j]);
                paint.setAlpha(alphas[i * 3 + j]);
                canvas.drawCircle(0, 0, circleRadius, paint);
                canvas.restore();
            }
        }

    }
}
