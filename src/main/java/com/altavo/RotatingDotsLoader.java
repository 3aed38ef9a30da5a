/*
 * Draws five fixed circles, two along the top and three along the bottom. It spins the whole
 * hosting view about its X axis once every 1.5 seconds, at constant speed and without end.
 */
package com.altavo;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class RotatingDotsLoader extends ViewAnimationController {

    @Override public List createAnimators() {
        PropertyValuesHolder[] pvhs = new PropertyValuesHolder[
        ] { PropertyValuesHolder.ofFloat("rotationX", 0f, 360f)
        };
        // Animates the view's rotationX property, so the view itself flips; draw does not change
        // over time.
        ObjectAnimator    rotationAnim =ObjectAnimator.ofPropertyValuesHolder(getView(), pvhs);
        rotationAnim.setInterpolator(new LinearInterpolator());
        rotationAnim.setRepeatCount(-1);
        rotationAnim.setDuration(1500);
        rotationAnim.start();
        List<ObjectAnimator> list = new ArrayList<ObjectAnimator>();
        list.add(rotationAnim);
        return list;
    }

    @Override public void draw(Canvas canvas, Paint paint) {
        // Example: a width of 100 gives a radius of 10, top circles at x 25 and 75 with y 20, and
        // bottom circles at x 10, 50 and 90 with y equal to the height minus 20.
        float circleRadius = getViewWidth() / 10;

        canvas.drawCircle(getViewWidth() / 4, 2 * circleRadius, circleRadius, paint);

        canvas.drawCircle(getViewWidth() * 3 / 4, 2 * circleRadius, circleRadius, paint);

        canvas.drawCircle(circleRadius, getViewHeight() - 2 * circleRadius, circleRadius, paint);

        canvas.drawCircle(getViewWidth() / 2, getViewHeight() - 2 * circleRadius, circleRadius,
                paint);

        canvas.drawCircle(getViewWidth() - circleRadius, getViewHeight() - 2 * circleRadius,
                circleRadius, paint);

    }
}
