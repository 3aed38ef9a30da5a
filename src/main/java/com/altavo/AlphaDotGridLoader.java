/*
 * Draws a 3-by-3 grid of circles whose opacities pulse independently of each other.
 * createAnimators starts nine looping int animators; each one writes its current value into one
 * slot of the shared alphas array and then asks the view to redraw. draw reads the same slots in
 * row-major order, using index i*3+j, to set each circle's paint alpha. Until the animators run,
 * every circle draws fully opaque.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class AlphaDotGridLoader extends ViewAnimationController {
    /**
     * One alpha per circle in row-major order, in the 0..255 range that Paint.setAlpha takes.
     */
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


    @Override public List createAnimators() {
        List  animators = new ArrayList();
        // Per-circle start delays and durations, indexed like alphas; the unequal durations keep
        // the circles out of step.
        int[] delays    = new int[]{360, 400, 680, 410, 710, -150, -120, 10, 320};
        int[]               durations   = new int[]{
                960,
                930,
                1190,

                1130,
                1340,
                940,

                1200,
                820,
                1190,
        };
        for (int i = 0; i < 9; i = i + 1) {
            final int index = i;
            // Each cycle runs from 255 down to 168 and back, so a circle never fades below about
            // two-thirds opacity.
            ValueAnimator alphaAnimator =ValueAnimator.ofInt(255, 168, 255);
            alphaAnimator.setDuration(durations[i]);
            // -1 equals ValueAnimator.INFINITE, so the pulse repeats until the animator is
            // cancelled.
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
        // Example: a width of 100 gives a radius of (100-16)/6 = 14 and a pitch of 2*14+4 = 32, so
        // left = 50-32 = 18 and the column centres fall at 18, 50 and 82.
        float circleRadius = (getViewWidth() - 2 * 8.0f) / 6;
        float centerX      = getViewWidth() / 2;
        float left         = centerX - (circleRadius * 2 + 4.0f);

        // Derived from the width rather than the height, so the grid is vertically centred only in
        // a square view.
        float bottom       = getViewWidth() / 2 - (circleRadius * 2 + 4.0f);

        for (int i = 0; i < 3; i = i + 1) {
            for (int j = 0; j < 3; j = j + 1) {
                canvas.save();
                canvas.translate(left + (2.0f * circleRadius + 1 * 4.0f) * j,
                        bottom + (2.0f * circleRadius + 1 * 4.0f) * i);
                paint.setAlpha(alphas[i * 3 + j]);
                canvas.drawCircle(0, 0, circleRadius, paint);
                canvas.restore();
            }
        }

    }
}
