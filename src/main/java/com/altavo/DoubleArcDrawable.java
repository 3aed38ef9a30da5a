package com.altavo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class DoubleArcDrawable extends ViewAnimationController {
    float rotation;
    float scale = 1f;

    @Override
    public List<Q4.m_2> createAnimators() {
        List<Q4.m_2> animators = new ArrayList<>();
        Q4.m_2 scaleAnim = Q4.m_2.B(1f, 0.6f, 1f);
        scaleAnim.G(1000);
        scaleAnim.K(-1);
        scaleAnim.s(new Q4.m_2.g_2() {
            @Override
            public void a(Q4.m_2 animation) {
                DoubleArcDrawable.this.scale = (Float)animation.y();
                DoubleArcDrawable.this.invalidateView();
            }
        });
        scaleAnim.f();
        Q4.m_2 rotationAnim = Q4.m_2.B(0f, 180f, 360f);
        rotationAnim.G(1000);
        rotationAnim.K(-1);
        rotationAnim.s(new Q4.m_2.g_2() {
            @Override
            public void a(Q4.m_2 animation) {
                DoubleArcDrawable.this.rotation = (Float)animation.y();
                DoubleArcDrawable.this.invalidateView();
            }
        });
        rotationAnim.f();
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
        // The restore below returns to the untransformed canvas, so the inner pair gets its own
        // translate and rotation.
        canvas.save();
        canvas.translate(cx, cy);
        canvas.scale(this.scale, this.scale);
        canvas.rotate(this.rotation);
        // Two 90° arcs in opposite quadrants of the outer oval.
        float[] startAngles = new float[]{135f, -45f};
        for (int i = 0; i < 2; i++) {
            canvas.drawArc(new RectF((0f - cx) + 12f, (0f - cy) + 12f, (0f + cx) - 12f, (0f + cy) - 12f), startAngles[i], 90f, false, paint);
        }
        canvas.restore();
        canvas.translate(cx, cy);
        canvas.scale(this.scale, this.scale);
        // The inner arcs turn by -rotation, against the outer pair.
        canvas.rotate(-this.rotation);
        float[] startAngles2 = new float[]{225f, 45f};
        for (int i2 = 0; i2 < 2; i2++) {
            // The inner half-extents are divided by 1.8 before the 12 inset. With cx 90 that gives
            // 50 - 12 = 38, against 78 for the outer oval.
            canvas.drawArc(new RectF((0f - (cx / 1.8f)) + 12f, (0f - (cy / 1.8f)) + 12f, (0f + (cx / 1.8f)) - 12f, (0f + (cy / 1.8f)) - 12f), startAngles2[i2], 90f, false, paint);
        }
    }
}
