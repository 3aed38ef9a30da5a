/*
 * Draws a single 270° arc that spins one full turn and pulses in size every 750 ms. The animators
 * store scale and rotation and invalidate the view, and draw applies both around the view centre.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class RotatingArcDrawable extends ViewAnimationController {
    float rotation;
    float scale = 1f;

    @Override
    public List<ValueAnimator> createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();
        // Four evenly spaced values give three 250 ms segments: 1 → 0.6, 0.6 → 0.5, then 0.5 → 1.
        ValueAnimator scaleAnim = ValueAnimator.ofFloat(1f, 0.6f, 0.5f, 1f);
        scaleAnim.setDuration(750);
        scaleAnim.setRepeatCount(-1);
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RotatingArcDrawable.this.scale = (Float)animation.getAnimatedValue();
                RotatingArcDrawable.this.invalidateView();
            }
        });
        scaleAnim.start();
        ValueAnimator rotationAnim = ValueAnimator.ofFloat(0f, 180f, 360f);
        rotationAnim.setDuration(750);
        rotationAnim.setRepeatCount(-1);
        rotationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                RotatingArcDrawable.this.rotation = (Float)animation.getAnimatedValue();
                RotatingArcDrawable.this.invalidateView();
            }
        });
        rotationAnim.start();
        animators.add(scaleAnim);
        animators.add(rotationAnim);
        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        float cx = (float) (getViewWidth() / 2);
        float cy = (float) (getViewHeight() / 2);
        canvas.translate(cx, cy);
        canvas.scale(this.scale, this.scale);
        canvas.rotate(this.rotation);
        // Sweeping 270° from −45° ends at 225°, leaving a 90° gap centred on 270°, the top of the
        // unrotated circle; bounds are inset 12 from the edges.
        canvas.drawArc(new RectF((0f - cx) + 12f, (0f - cy) + 12f, (0f + cx) - 12f, (0f + cy) - 12f), -45f, 270f, false, paint);
    }
}
