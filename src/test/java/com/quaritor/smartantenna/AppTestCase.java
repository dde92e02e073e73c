/*
 * Base for tests that drive the whole app through AppStart under Robolectric. Before each test it
 * closes and clears the app's static state and collects uncaught thread errors, which
 * noThreadCrashed then reports as a failure. The helpers start the app, wait on conditions by
 * letting it run, and move between screens by clicking the same views a user would. They also read
 * views of whichever activity is current. start must run first, as every helper reads app.
 */
package com.quaritor.smartantenna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.domain.AppSettings;
import com.quaritor.smartantenna.gui.DevicesListActivity;
import com.quaritor.smartantenna.gui.RadioDetailsActivity;
import com.quaritor.smartantenna.gui.RadioListActivity;
import com.quaritor.smartantenna.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Runs the app from its start, with the stand-in antenna. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected AppStart app;
	/** What ended one of the app's threads: on Android, the app with it. */
	private final List<Throwable> crashes = new CopyOnWriteArrayList<>();

	@Before
	public void forgetEarlierRuns() {
		// The app's own statics outlive Robolectric's reset between tests.
		Antenna antenna = ReflectionHelpers.getStaticField(Antenna.class, "current");
		if (antenna != null && !antenna.isClosed())
			antenna.close();
		ReflectionHelpers.setStaticField(Antenna.class, "current", null);
		ReflectionHelpers.setStaticField(AppSettings.class, "appSettings", null);
		ReflectionHelpers.setStaticField(RadioListActivity.class, "lastVisitedStationsPage", 0);
		ReflectionHelpers.setStaticField(RadioListActivity.class, "lastStationRestored", false);
		AntennaWatchDogService.active = false;
		// Errors from any background thread are kept here and checked after the test, so a thread
		// that dies unseen still fails it.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
	}

	@After
	public void noThreadCrashed() {
		assertEquals(List.of(), crashes);
	}

	@After
	public void switchAntennaOff() {
		// app stays null when a test never called start.
		if (app != null)
			app.antenna.switchOff();
	}

	protected AppStart start() throws Exception {
		app = new AppStart(new File(getClass().getResource("/ensemble-eight.txt").toURI()));
		return app;
	}

	protected void await(String what, BooleanSupplier condition) {
		// Fails with the given description as its message when runUntil returns false for the
		// limit of 10000.
		assertTrue(what, app.runUntil(condition, 10000));
	}

	protected <T extends Activity> T awaitScreen(Class<T> type) {
		await(type.getSimpleName() + " in front", () -> type.isInstance(app.current()));
		return type.cast(app.current());
	}

	/** Picks the antenna, first in the devices list, and waits for the radio list. */
	protected RadioListActivity pickAntenna() {
		awaitScreen(DevicesListActivity.class);
		ListView list = (ListView) view(R.id.devices_list);
		// Clicks row 0 through the list itself, so the activity's own item click handling runs.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		return awaitScreen(RadioListActivity.class);
	}

	/** Starts the app, picks the antenna and waits for the scanned stations. */
	protected RadioListActivity connectAndScan() throws Exception {
		start();
		RadioListActivity radioList = pickAntenna();
		await("scanned", () -> view(R.id.scanProgressOverlay).getVisibility() == View.GONE
				&& !text(R.id.top_left_station_name).isEmpty());
		return radioList;
	}

	/** Taps a station slot of the list and waits for the details screen to play it. */
	protected RadioDetailsActivity play(int slotId, int key) {
		view(slotId).performClick();
		RadioDetailsActivity details = awaitScreen(RadioDetailsActivity.class);
		awaitPlaying(key);
		return details;
	}

	protected void awaitPlaying(int key) {
		await("playing " + key, () -> app.antenna.getSelectedKey() == key);
	}

	/** Drags a finger across the middle of a view, from fromX to toX of its width. */
	protected void swipe(int id, float fromX, float toX) {
		View view = view(id);
		float y = view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * fromX, y, 0));
		for (int step = 1; step <= 4; step++) {
			// Four equal moves 20 ms apart; for fromX 0.8 and toX 0.2, step 2 gives x = width *
			// (0.8 - 0.6 * 2 / 4) = width * 0.5. The arithmetic is in float, so no step rounds
			// down to zero.
			float x = view.getWidth() * (fromX + (toX - fromX) * step / 4);
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20 * step, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, view.getWidth() * toX, y, 0));
	}

	/** The names in the list's four station slots. */
	protected List<String> page() {
		return List.of(text(R.id.top_left_station_name), text(R.id.top_right_station_name),
				text(R.id.bottom_left_station_name), text(R.id.bottom_right_station_name));
	}

	/** Checks that the details screen lights the first lit signal bars and no others. */
	protected void assertBars(int lit) {
		int[] bars = {R.id.signal_indicator_low, R.id.signal_indicator_medium, R.id.signal_indicator_high};
		int[] colors = {R.color.signal_low, R.color.signal_medium, R.color.signal_high};
		// For lit 2, the low and medium bars must show their own colours and the high bar
		// signal_none; each colour is resolved through the current activity, so it can be compared
		// as an int with the bar's drawable.
		for (int i = 0; i < 3; i++)
			assertEquals(app.current().getColor(i < lit ? colors[i] : R.color.signal_none),
					((ColorDrawable) view(bars[i]).getBackground()).getColor());
	}

	protected View view(int id) {
		return app.current().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
