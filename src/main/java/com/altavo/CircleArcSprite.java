/*
 * Draws a pulsing filled circle at the view's centre, ringed by two stroked arcs that pulse and
 * spin. createAnimators starts three looping one-second ValueAnimators, and each one writes one of
 * the three fields below and asks for a redraw. draw reads those fields on every frame. The fields
 * are the only state the animators and draw share.
 */
package com.altavo;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class CircleArcSprite extends ViewAnimationController {

    /**
     * Float fields default to 0f, so a draw before the first animator update scales both shapes to
     * nothing.
     */
    float circleScale;
    float arcScale;
    float arcRotation;
    @Override
    public List createAnimators() {
        // Goes 1 to 0.3 and back in 1000 ms and loops forever, so the circle shrinks to 30% at the
        // half-second mark.
        ValueAnimator circleScaling = ValueAnimator.ofFloat(1f, 0.3f, 1f);
        circleScaling.setDuration(1000);
        circleScaling.setRepeatCount(ValueAnimator.INFINITE);
        circleScaling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                circleScale = (float) animator.getAnimatedValue();
                invalidateView();
            }
        });
        circleScaling.start();

        // Goes 1 to 0.6 to 1 on the same one-second period, so the arcs pulse less deeply than the
        // circle and stay in phase with it.
        ValueAnimator arcScaling = ValueAnimator.ofFloat(1f, 0.6f, 1f);
        arcScaling.setDuration(1000);
        arcScaling.setRepeatCount(ValueAnimator.INFINITE);
        arcScaling.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                arcScale = (float) animator.getAnimatedValue();
                invalidateView();
            }
        });
        arcScaling.start();

        // Goes 0 to 180 to 360 degrees, which is one full turn per second at an even speed.
        ValueAnimator arcRotating = ValueAnimator.ofFloat(0f, 180f, 360f);
        arcRotating.setDuration(1000);
        arcRotating.setRepeatCount(ValueAnimator.INFINITE);
        arcRotating.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                arcRotation = (float) animator.getAnimatedValue();
                invalidateView();
            }
        });
        arcRotating.start();

        List list = new ArrayList();
        list.add(circleScaling);
        list.add(arcScaling);
        list.add(arcRotating);

        return list;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        float halfWidth = getViewWidth() / 2;
        float halfHeight = getViewHeight() / 2;

        // The circle's transform is wrapped in save and restore, so its scale does not carry over
        // to the arcs.
        canvas.save();
        canvas.translate(halfWidth, halfHeight);
        canvas.scale(circleScale, circleScale);
        paint.setStyle(Paint.Style.FILL);
        // The radius is a fifth of the view width: a 100 px wide view gives halfWidth 50 and
        // radius 20, which is 6 px at the 0.3 scale.
        canvas.drawCircle(0, 0, halfWidth / 2.5f, paint);
        canvas.restore();

        canvas.translate(halfWidth, halfHeight);
        canvas.scale(arcScale, arcScale);
        canvas.rotate(arcRotation);

        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        // These are two 90-degree arcs starting at 225 and 45 degrees, so they sit on opposite
        // sides of the ring.
        float[] arcAngles = {225, 45};
        float arcSweep = 90;
        int arcPadding = 12;
        for (int i = 0; i < arcAngles.length; i++) {
            // The bounds are centred on the translated origin and inset 12 px from each view edge,
            // so the 3 px stroke stays inside the view at scale 1.
            canvas.drawArc(new RectF(-halfWidth + arcPadding, -halfHeight + arcPadding, halfWidth - arcPadding, halfHeight - arcPadding),
                    arcAngles[i], arcSweep, false, paint);
        }
    }
}
