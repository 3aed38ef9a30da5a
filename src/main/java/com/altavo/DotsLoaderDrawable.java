/*
 * Animates two filled dots for a loading indicator. createAnimators starts an endless one-second X
 * animator and Y animator for each dot, and their listeners write the current position into
 * offsetX and offsetY and ask the view to redraw. draw reads those arrays to place each dot, so
 * both dots sit at the origin until createAnimators has run.
 */
package com.altavo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import android.animation.ValueAnimator;

public class DotsLoaderDrawable extends ViewAnimationController {
    /**
     * Index 0 is the first dot and index 1 the second. Animator listeners write these values and
     * draw reads them.
     */
    float[] offsetX = new float[2];
    float[] offsetY = new float[2];

    @Override
    public List<ValueAnimator> createAnimators() {
        List<ValueAnimator> items = new ArrayList<ValueAnimator>();
        // startPositionY is also derived from the width, so on a non-square view the vertical
        // margin follows the width.
        final int startPosition = getViewWidth() / 6;
        final int startPositionY = getViewWidth() / 6;
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // Uses integer division. For width 120, startPosition is 20, so dot 0 moves through X
            // 20, 100, 60, 20 and dot 1 through 100, 20, 60, 100.
            ValueAnimator animator = ValueAnimator.ofFloat(startPosition,getViewWidth() - startPosition, getViewWidth() / 2, startPosition);
            if (i == 1) {
                animator = ValueAnimator.ofFloat(getViewWidth() - startPosition, startPosition, getViewWidth() / 2, getViewWidth() - startPosition);
            }

            // For height 120 and margin 20, dot 0 holds Y 20 for the first third, moves to 60,
            // then returns to 20; dot 1 does the same mirrored from 100.
            ValueAnimator animator1 = ValueAnimator.ofFloat(startPositionY, startPositionY, getViewHeight() / 2, startPositionY);
            if (i == 1) {
                animator1 = ValueAnimator.ofFloat(getViewHeight() - startPositionY, getViewHeight() - startPositionY, getViewHeight() / 2, getViewHeight() - startPositionY);
            }

            animator.setDuration(1000);
            animator.setInterpolator(new LinearInterpolator());
            // -1 is ValueAnimator.INFINITE, so the loop runs until the animators in the returned
            // list are stopped.
            animator.setRepeatCount(-1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offsetX[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            // Started here, so the returned list holds animators that are already running.
            animator.start();

            animator1.setDuration(1000);
            animator1.setInterpolator(new LinearInterpolator());
            animator1.setRepeatCount(-1);
            animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offsetY[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            animator1.start();

            items.add(animator);
            items.add(animator1);
        }

        return items;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        for (int i = 0; i < 2; i++) {
            canvas.save();
            canvas.translate(offsetX[i], offsetY[i]);
            // The radius is one tenth of the view width, for example 12 at width 120. save and
            // restore stop one dot's translation from shifting the other.
            canvas.drawCircle(0, 0, getViewWidth() / 10, paint);
            canvas.restore();
        }
    }
}
