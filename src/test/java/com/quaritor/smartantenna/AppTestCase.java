package com.quaritor.smartantenna;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.domain.AppSettings;
import com.quaritor.smartantenna.gui.RadioListActivity;
import com.quaritor.smartantenna.start.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/** Runs the app from its start, with the stand-in antenna. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected AppStart app;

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
	}

	@After
	public void switchAntennaOff() {
		if (app != null)
			app.antenna.switchOff();
	}

	protected AppStart start() throws Exception {
		app = new AppStart(new File(getClass().getResource("/ensemble-eight.txt").toURI()));
		return app;
	}

	protected void await(String what, BooleanSupplier condition) {
		assertTrue(what, app.runUntil(condition, 10000));
	}

	protected <T extends Activity> T awaitScreen(Class<T> type) {
		await(type.getSimpleName() + " in front", () -> type.isInstance(app.current()));
		return type.cast(app.current());
	}

	protected View view(int id) {
		return app.current().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
