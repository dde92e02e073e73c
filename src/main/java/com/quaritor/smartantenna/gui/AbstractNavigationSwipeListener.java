/*
 * Turns horizontal swipes into next and previous navigation and mirrors the drag by narrowing the
 * activity's header bar. Every completed or cancelled swipe restores the full width.
 */
package com.quaritor.smartantenna.gui;

import com.quaritor.smartantenna.gui.swipe.OnSwipeListener;

public abstract class AbstractNavigationSwipeListener<TActivity extends AbstractActivity> extends OnSwipeListener {

	protected final TActivity activity;
	private int progress;

	protected AbstractNavigationSwipeListener(TActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSwipeLeft() {
		onNext();
		onSwipEnd();
	}

	@Override
	public void onSwipeRight() {
		onPrevious();
		onSwipEnd();
	}

	@Override
	public void onMoveProgress(double pProgress) {
		// Drag progress is amplified by 1.5 and truncated, for example 60.4 becomes 90 px of
		// header shrink.
		progress = (int) (1.5*pProgress);
		activity.setHeaderBorderMargin(progress);
	}

	@Override
	public void onSwipeCancelled() {
		onSwipEnd();
	}

	/**
	 * A margin of 0 gives the header the full display width again.
	 */
	private void onSwipEnd() {
		progress = 0;
		activity.setHeaderBorderMargin(progress);
	}

	protected abstract void onNext();

	protected abstract void onPrevious();

}
