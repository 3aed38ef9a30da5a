/*
 * Animates three dots in a row that shrink and fade in a loop. createAnimators starts a scale
 * animator and an alpha animator for each dot. Each animator writes into the scales or alphas
 * array and requests a redraw. draw reads those arrays to place, scale and tint each circle. The
 * outer dots start 350 ms after the middle one, half of the 700 ms cycle, so they pulse opposite
 * to it.
 */
package com.altavo;

import android.animation.ValueAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class BouncingDotsDrawable extends ViewAnimationController {
    /**
     * One entry per dot, indexed as in both loops; a scale of 1 draws the full radius.
     */
    private float[] scales = new float[]{1f, 1f, 1f};
    /**
     * 255 is fully opaque; the animators lower it to 51 and back.
     */
    int[] alphas = new int[]{255, 255, 255};

    @Override
    public List<ValueAnimator> createAnimators() {
        List<ValueAnimator> animators = new ArrayList<>();
        final int[] delays = new int[]{350, 0, 350};
        for (int i = 0; i < 3; i++) {
            final int index = i;
            ValueAnimator scaleAnim = ValueAnimator.ofFloat(1f, 0.75f, 1f);
            scaleAnim.setDuration(700);
            // A repeat count of -1 is ValueAnimator.INFINITE, so each animator runs until
            // cancelled.
            scaleAnim.setRepeatCount(-1);
            scaleAnim.setStartDelay(delays[i]);
            scaleAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    BouncingDotsDrawable.this.scales[index] = (Float)animation.getAnimatedValue();
                    BouncingDotsDrawable.this.invalidateView();
                }
            });
            scaleAnim.start();
            ValueAnimator alphaAnim = ValueAnimator.ofInt(255, 51, 255);
            alphaAnim.setDuration(700);
            alphaAnim.setRepeatCount(-1);
            alphaAnim.setStartDelay(delays[i]);
            alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    BouncingDotsDrawable.this.alphas[index] = (Integer)animation.getAnimatedValue();
                    BouncingDotsDrawable.this.invalidateView();
                }
            });
            alphaAnim.start();
            animators.add(scaleAnim);
            animators.add(alphaAnim);
        }
        return animators;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        float spacing = 4f;
        // Three diameters plus two gaps fill the width, so 6r + 2×4 = width; a width of 100 gives
        // r = 92/6 ≈ 15.33.
        float radius = (getViewWidth() - (spacing * 2f)) / 6f;
        // x is the centre of the first dot, one diameter plus one gap left of the middle; for a
        // width of 100 this is 50 − 34.67 ≈ 15.33, exactly r from the left edge.
        float x = ((float) (getViewWidth() / 2)) - (radius * 2f + spacing);
        float y = (float) (getViewHeight() / 2);
        for (int i = 0; i < 3; i++) {
            // save and restore around each dot stop its translate and scale from stacking onto the
            // next dot.
            canvas.save();
            // Dot i is centred at x + i·(2r + spacing), which is 15.33, 50 and 84.67 for a width
            // of 100.
            canvas.translate((((float) i) * radius * 2f) + x + (((float) i) * spacing), y);
            canvas.scale(this.scales[i], this.scales[i]);
            paint.setAlpha(this.alphas[i]);
            canvas.drawCircle(0f, 0f, radius, paint);
            canvas.restore();
        }
    }
}
