/*
 * Gesture adapter for an activity: the activity feeds its raw events into onTouchEvent, the
 * GestureDetector built here calls back onFling and onDoubleTap, and those pass swipe directions
 * or double taps on to the listener.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events an activity hands over into swipes and double taps for its listener. A
 * swipe is a fling that travels at least SWIPE_MIN_DISTANCE pixels, faster than
 * SWIPE_MIN_VELOCITY pixels a second, along its main axis.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

	/** Swipe directions passed to onSwipe: 3 (to the left) goes forward, 4 (to the right) back */
	public static final int SWIPE_UP = 1;
	public static final int SWIPE_DOWN = 2;
	public static final int SWIPE_LEFT = 3;
	public static final int SWIPE_RIGHT = 4;

	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;

	private final GestureDetector mDetector;
	private final SimpleGestureListener mListener;

	/**
	 * Receives the gestures.
	 */
	public interface SimpleGestureListener {
		/**
		 * @param direction SWIPE_UP, SWIPE_DOWN, SWIPE_LEFT or SWIPE_RIGHT
		 */
		void onSwipe(int direction);

		void onDoubleTap();
	}

	public SimpleGestureFilter(Activity a_Activity, SimpleGestureListener a_Listener) {
		mDetector = new GestureDetector(a_Activity, this);
		mListener = a_Listener;
	}

	/**
	 * Feeds a touch event of the activity (from its dispatchTouchEvent) to the detector.
	 */
	public void onTouchEvent(MotionEvent a_Event) {
		// Every event, downs included, has to be fed, or the detector sees no fling or double tap.
		mDetector.onTouchEvent(a_Event);
	}

	@Override
	public boolean onFling(MotionEvent a_Start, MotionEvent a_End, float a_VelocityX, float a_VelocityY) {
		// Without both events no distance can be measured, so nothing is reported.
		if (a_Start == null || a_End == null) {
			return false;
		}
		float lDx = a_End.getX() - a_Start.getX();
		float lDy = a_End.getY() - a_Start.getY();
		int lDirection = 0;
		// The larger axis decides, and equal travel counts as horizontal.
		if (Math.abs(lDx) >= Math.abs(lDy)) {
			// For example, dx -150, dy 40 and an x velocity of -300 pass both thresholds and give
			// SWIPE_LEFT, while dx 80 gives nothing.
			if (Math.abs(lDx) >= SWIPE_MIN_DISTANCE && Math.abs(a_VelocityX) >= SWIPE_MIN_VELOCITY) {
				lDirection = (lDx < 0) ? SWIPE_LEFT : SWIPE_RIGHT;
			}
		} else if (Math.abs(lDy) >= SWIPE_MIN_DISTANCE && Math.abs(a_VelocityY) >= SWIPE_MIN_VELOCITY) {
			lDirection = (lDy < 0) ? SWIPE_UP : SWIPE_DOWN;
		}
		if (lDirection == 0) {
			// Returning false leaves the fling unclaimed.
			return false;
		}
		mListener.onSwipe(lDirection);
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent a_Event) {
		// Every double tap is reported, and returning true marks it handled.
		mListener.onDoubleTap();
		return true;
	}
}
