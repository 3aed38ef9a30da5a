/*
 * Drives an AnimationTarget with a 0-to-1 ValueAnimator. When the animation starts, it tells the
 * listener to reset. Each frame passes the animated fraction to the target, and at the end it
 * finishes the target before telling the listener.
 */
package com.altavo;

import android.animation.Animator;
import android.animation.ValueAnimator;

public class AnimationDriver implements AnimationControl,
        Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    private final AnimationTarget target;
    /**
     * Never null: a no-op stands in by default and whenever null is passed, so the callbacks call
     * it without checks.
     */
    private TaskCallbacks listener = new NoOpTaskCallbacks();
    private ValueAnimator animator;

    public AnimationDriver(AnimationTarget target) {
        this.target = target;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addListener(this);
        animator.addUpdateListener(this);
    }

    @Override
    public void setListener(TaskCallbacks listener) {
        if(listener == null) {
            this.listener = new NoOpTaskCallbacks();
        } else {
            this.listener = listener;
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // This also runs after a cancel, since ValueAnimator calls onAnimationEnd after
        // onAnimationCancel.
        target.finish();
        listener.onFinished();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public void onAnimationStart(Animator animation) {
        listener.onReset();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        target.update(animation.getAnimatedFraction());
    }
}
