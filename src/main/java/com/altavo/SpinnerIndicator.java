/*
 * Draws a 120-degree arc inside the view's bounds and spins the whole view with an endlessly
 * repeating rotation animator, so the arc appears to circle.
 */
package com.altavo;

import android.animation.ObjectAnimator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class SpinnerIndicator extends ViewAnimationController {
    @Override
    public List createAnimators(){
        List animations = new ArrayList();
        // Rotates 0 to 180 to 360 degrees every 600 ms; repeat count -1 means infinite, and
        // start() runs here, so the animator is already running when it is returned.
        ObjectAnimator spinner_process1 = ObjectAnimator.ofFloat(getView(), "rotation", 0, 180, 360);
        spinner_process1.setDuration(600);
        spinner_process1.setRepeatCount(-1);
        spinner_process1.start();
        animations.add(spinner_process1);
        return animations;
    }

    @Override
    public void draw(Canvas canvas, Paint paint){
        // Start angle -60 with sweep 120 covers -60 to +60, centring the arc on the right side,
        // since 0 degrees points right.
        canvas.drawArc(new RectF(0, 0, getViewWidth(), getViewHeight()), -60, 120, false, paint);
    }
}
