/*
 * Variant of DotsLoaderDrawable that replaces only createAnimators, using two-second loops and
 * leaving draw and the shared offset arrays to the parent. Each dot visits the four corners of a
 * box inset by one sixth of the width, in a Z-shaped path, instead of swinging through the centre.
 */
package com.altavo;

import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import android.animation.ValueAnimator;

public class SlowDotsLoaderDrawable extends DotsLoaderDrawable {

    @Override
    public List<ValueAnimator> createAnimators() {
        List<ValueAnimator> items = new ArrayList<ValueAnimator>();
        final int startPosition = getViewWidth() / 6;
        final int startPositionY = getViewWidth() / 6;
        for (int i = 0; i < 2; i++) {
            final int index = i;
            // At width 120, dot 0 moves through X 20, 100, 20, 100, 20 and dot 1 through the
            // reverse. Each leg takes a quarter of the duration.
            ValueAnimator animator = ValueAnimator.ofFloat(startPosition,getViewWidth() - startPosition, startPosition,getViewWidth() - startPosition,startPosition);
            if (i == 1) {
                animator = ValueAnimator.ofFloat(getViewWidth() - startPosition, startPosition, getViewWidth() - startPosition, startPosition, getViewWidth() - startPosition);
            }

            // Combined with X at size 120, dot 0 visits (20,20), (100,20), (20,100), (100,100) and
            // back, while dot 1 starts at the opposite corner (100,100).
            ValueAnimator animator1 = ValueAnimator.ofFloat(startPositionY, startPositionY, getViewHeight() - startPositionY, getViewHeight() - startPositionY, startPositionY);
            if (i == 1) {
                animator1 = ValueAnimator.ofFloat(getViewHeight() - startPositionY, getViewHeight() - startPositionY, startPositionY, startPositionY, getViewHeight() - startPositionY);
            }

            // Twice the parent's duration, so each of the four legs lasts 500 ms.
            animator.setDuration(2000);
            animator.setInterpolator(new LinearInterpolator());
            animator.setRepeatCount(-1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    offsetX[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            // Started immediately, as in the parent, so the returned animators are already
            // running.
            animator.start();

            animator1.setDuration(2000);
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
}
