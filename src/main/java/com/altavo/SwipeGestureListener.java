/*
 * Turns raw touch events on a view into swipe and tap callbacks. onTouch hands each event to a
 * GestureDetector, and its inner handler sorts each fling by direction and calls the matching hook
 * on this class. Subclasses must implement left and right; up, down and single tap do nothing
 * unless overridden.
 */
package com.altavo;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public abstract class SwipeGestureListener implements View.OnTouchListener {

	private final GestureDetector detector;

	public SwipeGestureListener(Context context) {
		detector = new GestureDetector(context, new SwipeGestureHandler());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	public abstract void onSwipeLeft();

	public abstract void onSwipeRight();

	public void onSwipeUp() {
	}

	public void onSwipeDown() {
	}

	public void onSingleTap() {
		
	}

	private final class SwipeGestureHandler extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true here makes onTouch return true for the down event, so the view keeps
			// receiving the rest of the gesture and a later fling can be detected.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			boolean result = false;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// The axis with the larger movement decides: a fling of 150 px right and 40 px
				// down is treated as horizontal and can only fire left or right.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					// Both distance and velocity on that axis must exceed 100; a shorter or slower
					// fling fires nothing but is still reported as handled.
					if (Math.abs(diffX) > 100 && Math.abs(velocityX) > 100) {
						if (diffX > 0) {
							onSwipeRight();
						} else {
							onSwipeLeft();
						}
					}
				} else {
					if (Math.abs(diffY) > 100 && Math.abs(velocityY) > 100) {
						if (diffY > 0) {
							onSwipeDown();
						} else {
							onSwipeUp();
						}
					}
				}
				result = true;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			return result;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			onSingleTap();		
			// The detector confirms a single tap only after ruling out a double tap, so this hook
			// fires with that delay.
			return super.onSingleTapConfirmed(e);
		}
	}
}
