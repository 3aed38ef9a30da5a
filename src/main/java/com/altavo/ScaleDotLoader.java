/*
 * Draws three circles side by side, centred in the view; each shrinks to 30% of its size and
 * regrows on a 750 ms loop, staggered by 120 ms. The animators write each scale through the static
 * getScales accessor, and draw reads the same array.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class ScaleDotLoader extends ViewAnimationController {
    private float[] scales = new float[]{
            1.0f,
            1.0f,
            1.0f
    };

    @Override public List createAnimators() {
        List list = new ArrayList();
        int[] delays = new int[]{120, 240, 360};
        for (int i = 0; i < 3; i = i + 1) {
            final int index = i;
            ValueAnimator scaleAnim =ValueAnimator.ofFloat(1.0f, 0.3f, 1.0f);
            scaleAnim.setDuration(750);
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animator) {
                    getScales(ScaleDotLoader.this)[index] = (float)animator.getAnimatedValue();
                    invalidateView();
                }
            });
            scaleAnim.start();
            list.add(scaleAnim);
        }
        return list;
    }

    @Override public void draw(Canvas canvas, Paint paint) {
        // The radius comes from the smaller side so the row fits. Example: a 120x60 view gives a
        // size of 60 and a radius of about 8.67, so left is about 38.67 and the centres fall at x
        // 38.67, 60 and 81.33, with y at 30.
        int   size   = Math.min(getViewWidth(), getViewHeight());
        float radius = (size - 8.0f) / 6;
        float left   = getViewWidth() / 2 - (radius * 2 + 4.0f);
        float bottom = getViewHeight() / 2;

        for (int i = 0; i < 3; i = i + 1) {
            canvas.save();
            canvas.translate(left + (2.0f * radius + 1 * 4.0f) * i,
                    bottom);
            canvas.scale(scales[i], scales[i]);
            canvas.drawCircle(0, 0, radius, paint);
            canvas.restore();
        }
    }

    /**
     * Returns the live array itself, so writes made through it change what draw reads.
     */
    static float[] getScales(ScaleDotLoader st) {
        return st.scales;
    }
}
