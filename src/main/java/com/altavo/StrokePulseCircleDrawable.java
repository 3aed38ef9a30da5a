package com.altavo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

import com.altavo.AnimatorWrapper;

/**
 * Outlined variant with the same 0 to 1 scale pulse. Its alpha rises from 0 to 255 instead of
 * falling, so the ring brightens as it grows.
 */
public class StrokePulseCircleDrawable extends PulseCircleDrawable {

    @Override
    public List createAnimators() {
        List<AnimatorWrapper> animators = new ArrayList<>();

        AnimatorWrapper popGrowAnimator = AnimatorWrapper.ofFloat(0f, 1f);
        popGrowAnimator.setInterpolator(new LinearInterpolator());
        popGrowAnimator.setDuration(1000);
        popGrowAnimator.setRepeatCount(-1);
        popGrowAnimator.addUpdateListener(new AnimatorWrapper.AnimatorUpdateListener() {
            @Override
            public void onUpdate(AnimatorWrapper animation) {
                scale = (float) animation.getAnimatedValue();
                invalidateView();
            }
        });
        animators.add(popGrowAnimator);
        popGrowAnimator.start();

        AnimatorWrapper alphaAnimator = AnimatorWrapper.ofInt(0, 255);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        alphaAnimator.setDuration(1000);
        alphaAnimator.setRepeatCount(-1);
        alphaAnimator.addUpdateListener(new AnimatorWrapper.AnimatorUpdateListener() {
            @Override
            public void onUpdate(AnimatorWrapper animation) {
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
        // Style and width are set on the caller's Paint before delegating. They remain on that
        // Paint after draw returns.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        super.draw(canvas, paint);
    }
}
