/*
 * Feeds SwipeGestureDetector built touch sequences and checks which OnSwipeListener callback, if
 * any, each one fires. The listener only records direction names, which fling clears before each
 * move and copies after it.
 */
package com.quaritor.smartantenna.gui.swipe;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SwipeGestureDetectorTest {
	private final List<String> swipes = new ArrayList<>();
	private final SwipeGestureDetector detector = new SwipeGestureDetector(RuntimeEnvironment.getApplication(),
			new OnSwipeListener() {
				@Override
				public void onSwipeLeft() {
					swipes.add("left");
				}

				@Override
				public void onSwipeRight() {
					swipes.add("right");
				}

				@Override
				public void onSwipeUp() {
					swipes.add("up");
				}

				@Override
				public void onSwipeDown() {
					swipes.add("down");
				}
			});

	/** A straight finger move of (dx, dy) over the given time, in ten steps. */
	private List<String> fling(float dx, float dy, long millis) {
		swipes.clear();
		// Every move starts at (300, 300) at time 0, and step k of 10 lands k tenths of the way
		// and of the time along. For example, (-200, 20) over 100 ms goes 20 px left and 2 px down
		// every 10 ms.
		float x = 300, y = 300;
		detector.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int step = 1; step <= 10; step++)
			detector.onTouchEvent(MotionEvent.obtain(0, millis * step / 10, MotionEvent.ACTION_MOVE,
					x + dx * step / 10, y + dy * step / 10, 0));
		detector.onTouchEvent(MotionEvent.obtain(0, millis, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		return new ArrayList<>(swipes);
	}

	@Test
	public void flingsPastTheThresholdsGiveTheirSwipe() {
		// Screen y grows downward, so a dy of -200 is up; 20 or 30 px off the axis does not spoil
		// a 200 px move.
		assertEquals(List.of("left"), fling(-200, 20, 100));
		assertEquals(List.of("right"), fling(200, -20, 100));
		assertEquals(List.of("up"), fling(30, -200, 100));
		assertEquals(List.of("down"), fling(-30, 200, 100));
	}

	@Test
	public void shortSlowOrOffAxisFlingsGiveNone() {
		// In turn: 40 px is too short, 100 px over 5 s (20 px/s against 2000 px/s above) is too
		// slow, and 150 px across on 200 px is too far off the axis.
		assertEquals(List.of(), fling(-40, 0, 50));
		assertEquals(List.of(), fling(-100, 0, 5000));
		assertEquals(List.of(), fling(-200, 150, 100));
	}
}
