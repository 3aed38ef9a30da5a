/*
 * Draws the same growing circle as its parent, but as a 3-pixel outline that fades in instead of
 * out.
 */
package com.altavo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import android.animation.ValueAnimator;

public class StrokePulseCircleDrawable extends PulseCircleDrawable {

    @Override
    public List createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();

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

        // Alpha runs 0 to 255 here, the reverse of the parent, so the ring is faint when small and
        // fully opaque as it reaches full size; at 250 ms scale is 0.25 and alpha is 63.
        ValueAnimator alphaAnimator = ValueAnimator.ofInt(0, 255);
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
        // Style and width are set on the shared paint before delegating, so the parent's
        // drawCircle renders an outline; they stay set on that paint after the call.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        super.draw(canvas, paint);
    }
}
