/*
 * Callbacks for recognised swipes in four directions, for move progress and for cancelled swipes;
 * subclasses override only the ones they need.
 */
package com.quaritor.smartantenna.gui.swipe;

/**
 * Receives the swipes that SwipableLayout and SwipeGestureDetector recognise. Each callback does
 * nothing unless overridden.
 */
public abstract class OnSwipeListener {
	public void onSwipeLeft() {}

	public void onSwipeRight() {}

	public void onSwipeUp() {}

	public void onSwipeDown() {}

	/**
	 * The distance in pixels from where the touch started.
	 */
	public void onMoveProgress(double progress) {}

	public void onSwipeCancelled() {}
}
