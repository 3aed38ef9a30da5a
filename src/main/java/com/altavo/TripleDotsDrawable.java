/*
 * Draws three concentric circles that each grow from the centre and fade out over one second,
 * started 200 ms apart so they pulse in a staggered ripple.
 */
package com.altavo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import android.animation.ValueAnimator;

public class TripleDotsDrawable extends ViewAnimationController {
    /**
     * Holds one scale and one alpha per circle, indexed 0 to 2 and written by that circle's
     * animators.
     */
    float scales[] = new float[] {1, 1, 1};
    int alphas[] = new int[] {255, 255, 255};

    @Override
    public List createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();

        long delays[] = new long[] {0, 200, 400};
        for (int i = 0; i < 3; i++) {
            ValueAnimator popGrowAnimator = ValueAnimator.ofFloat(0f, 1f);
            popGrowAnimator.setInterpolator(new LinearInterpolator());
            popGrowAnimator.setDuration(1000);
            popGrowAnimator.setRepeatCount(-1);
            // index is copied into a final local so each listener updates its own circle.
            final int index = i;
            popGrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scales[index] = (float) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            // The start delay only offsets the first run; after that, every repeat stays 200 ms
            // behind the previous circle, e.g. at 600 ms the scales are 0.6, 0.4 and 0.2.
            popGrowAnimator.setStartDelay(delays[i]);
            popGrowAnimator.start();

            ValueAnimator alphaAnimator = ValueAnimator.ofInt(255, 0);
            alphaAnimator.setInterpolator(new LinearInterpolator());
            alphaAnimator.setDuration(1000);
            alphaAnimator.setRepeatCount(-1);
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    alphas[index] = (int) animation.getAnimatedValue();
                    invalidateView();
                }
            });
            alphaAnimator.setStartDelay(delays[i]);
            alphaAnimator.start();
            animators.add(popGrowAnimator);
            animators.add(alphaAnimator);
        }

        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        for (int i = 0; i < 3; i++) {
            paint.setAlpha(alphas[i]);
            // save and restore undo each scale so the three scales do not multiply.
            canvas.save();
            canvas.scale(scales[i], scales[i], getViewWidth() / 2, getViewHeight() / 2);
            canvas.drawCircle(getViewWidth() / 2, getViewHeight() / 2, getViewWidth() / 2 - 4, paint);
            canvas.restore();

        }
    }
}
