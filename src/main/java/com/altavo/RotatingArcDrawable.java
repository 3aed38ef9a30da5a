package com.altavo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class RotatingArcDrawable extends ViewAnimationController {
    float rotation;
    float scale = 1f;

    @Override
    public List<Q4.m_2> createAnimators() {
        List<Q4.m_2> animators = new ArrayList<>();
        Q4.m_2 scaleAnim = Q4.m_2.B(1f, 0.6f, 0.5f, 1f);
        scaleAnim.G(750);
        scaleAnim.K(-1);
        scaleAnim.s(new Q4.m_2.g_2() {
            @Override
            public void a(Q4.m_2 animation) {
                RotatingArcDrawable.this.scale = (Float)animation.y();
                RotatingArcDrawable.this.invalidateView();
            }
        });
        scaleAnim.f();
        Q4.m_2 rotationAnim = Q4.m_2.B(0f, 180f, 360f);
        rotationAnim.G(750);
        rotationAnim.K(-1);
        rotationAnim.s(new Q4.m_2.g_2() {
            @Override
            public void a(Q4.m_2 animation) {
                RotatingArcDrawable.this.rotation = (Float)animation.y();
                RotatingArcDrawable.this.invalidateView();
            }
        });
        rotationAnim.f();
        animators.add(scaleAnim);
        animators.add(rotationAnim);
        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Stroke style makes drawArc outline the arc instead of filling it.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3f);
        float cx = (float) (getViewWidth() / 2);
        float cy = (float) (getViewHeight() / 2);
        // Moving the origin to the centre makes the scale and rotate below pivot there.
        canvas.translate(cx, cy);
        canvas.scale(this.scale, this.scale);
        canvas.rotate(this.rotation);
        // The oval is inset 12 from each edge, and a 270° sweep starting at -45° leaves a 90° gap.
        // For a 100x100 view the oval spans -38 to 38.
        canvas.drawArc(new RectF((0f - cx) + 12f, (0f - cy) + 12f, (0f + cx) - 12f, (0f + cy) - 12f), -45f, 270f, false, paint);
    }
}
