/*
 * Draws two pairs of 90° arcs that pulse in size and spin in opposite directions once a second.
 * The animators store scale and rotation and invalidate the view, and draw applies both around the
 * view centre. The outer pair turns by rotation, and the inner pair, with bounds divided by 1.8,
 * turns by its negative.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class DoubleArcDrawable extends ViewAnimationController {
    float rotation;
    float scale = 1f;

    @Override
    public List<ValueAnimator> createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();
        // Scale goes 1 → 0.6 → 1 while rotation makes one full turn, both over the same 1000 ms
        // loop.
        ValueAnimator scaleAnim = ValueAnimator.ofFloat(1f, 0.6f, 1f);
        scaleAnim.setDuration(1000);
        scaleAnim.setRepeatCount(-1);
        scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DoubleArcDrawable.this.scale = (Float)animation.getAnimatedValue();
                DoubleArcDrawable.this.invalidateView();
            }
        });
        scaleAnim.start();
        ValueAnimator rotationAnim = ValueAnimator.ofFloat(0f, 180f, 360f);
        rotationAnim.setDuration(1000);
        rotationAnim.setRepeatCount(-1);
        rotationAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                DoubleArcDrawable.this.rotation = (Float)animation.getAnimatedValue();
                DoubleArcDrawable.this.invalidateView();
            }
        });
        rotationAnim.start();
        animators.add(scaleAnim);
        animators.add(rotationAnim);
        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        paint.setStrokeWidth(3f);
        paint.setStyle(Paint.Style.STROKE);
        float cx = (float) (getViewWidth() / 2);
        float cy = (float) (getViewHeight() / 2);
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(this.scale, this.scale);
        canvas.rotate(this.rotation);
        // Arcs starting at 135° and −45° sit on opposite sides and leave the other two quarters
        // empty.
        float[] startAngles = new float[]{135f, -45f};
        for (int i = 0; i < 2; i++) {
            // Bounds are the half-extents inset by 12; a 100×100 view gives a rect from −38 to 38
            // on each axis.
            canvas.drawArc(new RectF((0f - cx) + 12f, (0f - cy) + 12f, (0f + cx) - 12f, (0f + cy) - 12f), startAngles[i], 90f, false, paint);
        }
        // restore clears the outer transform so the inner pair can apply the reverse rotation from
        // scratch.
        canvas.restore();
        canvas.translate(cx, cy);
        canvas.scale(this.scale, this.scale);
        canvas.rotate(-this.rotation);
        // The inner arcs start at 225° and 45°, the quarters the outer arcs leave open.
        float[] startAngles2 = new float[]{225f, 45f};
        for (int i2 = 0; i2 < 2; i2++) {
            // A 100×100 view gives 50/1.8 ≈ 27.78, minus 12, so a rect from about −15.78 to 15.78.
            canvas.drawArc(new RectF((0f - (cx / 1.8f)) + 12f, (0f - (cy / 1.8f)) + 12f, (0f + (cx / 1.8f)) - 12f, (0f + (cy / 1.8f)) - 12f), startAngles2[i2], 90f, false, paint);
        }
    }
}
