/*
 * Drives a list of Animators for a view that subclasses draw: createAnimators supplies them,
 * initAnimators stores them, and dispatchEvent starts, ends or cancels each one. The view is held
 * weakly and may be gone, so the size and invalidate helpers fall back to 0 or do nothing.
 */
package com.altavo;

import android.animation.Animator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

public abstract class ViewAnimationController {

	/**
	 * Weak so the controller does not keep a detached view alive.
	 */
	private WeakReference view;
	private List animators;

	public abstract List createAnimators();

	public abstract void draw(Canvas canvas, Paint paint);

	public int getViewHeight() {
		return getView() != null ? getView().getHeight() : 0;
	}

	public View getView() {
		Reference weakReference = this.view;
		return weakReference != null ? (View) weakReference.get() : null;
	}

	public int getViewWidth() {
		return getView() != null ? getView().getWidth() : 0;
	}

	public void initAnimators() {
		this.animators = createAnimators();
	}

	public void invalidateView() {
		if (getView() != null)
			getView().postInvalidate();
	}

	/**
	 * Does nothing until initAnimators has run.
	 */
	public void dispatchEvent(AnimationEvent paramInt) {
		if (this.animators == null)
			return;
		int b = 0;
		int j = this.animators.size();
		while (b < j) {
			// Every element returned by createAnimators must be an Animator.
			Animator animationHandle = (Animator) this.animators
					.get(b);
			boolean bIsRunning = animationHandle.isRunning();
			// Ordinals follow declaration order: START is 0, END 1, CANCEL 2; each action is
			// skipped when the animator is already in the matching running state.
			switch (paramInt.ordinal()) {
			case 0:

				if (!bIsRunning)
					animationHandle.start();
				break;
			case 1:
				if (bIsRunning)
					animationHandle.end();
				break;
			case 2:
				if (bIsRunning)
					animationHandle.cancel();
				break;
			}
			b++;
		}
	}

	public void setView(View paramView) {
		this.view = new WeakReference(paramView);
	}

	public enum AnimationEvent {
		START, END, CANCEL
	}

}
