/*
 * Checks moving between the list and the details screen: back to the list without bouncing back,
 * and reopening the played station. It also covers scanning from the details, leaving and coming
 * back without a rescan, and a new launch that jumps once to the last played station.
 */
package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;

import org.junit.Test;

public class NavigationTest extends AppTestCase {
	@Test
	public void backToListBackToPlayAndScanFromTheDetails() throws Exception {
		connectAndScan();
		play(R.id.top_right_station_background, 12);
		view(R.id.back_to_list_button).performClick();
		awaitScreen(RadioListActivity.class);
		// Runs a while, so an unwanted jump back to the details would have had time to happen.
		app.run(300);
		assertTrue(app.current() instanceof RadioListActivity);
		assertTrue(view(R.id.back_to_detail_button).isEnabled());

		view(R.id.back_to_detail_button).performClick();
		awaitScreen(RadioDetailsActivity.class);
		assertEquals("Virgin Radio", text(R.id.radio_name_label));

		view(R.id.scan_stations_button).performClick();
		awaitScreen(RadioListActivity.class);
		assertEquals(View.VISIBLE, view(R.id.scanProgressOverlay).getVisibility());
		await("scanned again", () -> view(R.id.scanProgressOverlay).getVisibility() == View.GONE
				&& text(R.id.top_left_station_name).equals("Europe 1"));
		// Left and back, the list stays: no new scan.
		app.leave();
		app.comeBack();
		// The overlay stays hidden, which shows that no scan started on the way back.
		assertEquals(View.GONE, view(R.id.scanProgressOverlay).getVisibility());
		assertEquals("Europe 1", text(R.id.top_left_station_name));
	}

	@Test
	public void theSplashOpensANewListThatJumpsOnceToTheLastStation() throws Exception {
		connectAndScan();
		play(R.id.bottom_left_station_background, 14);
		// A second launch, as the splash would make, while the app is already showing the details.
		app.launch();
		RadioDetailsActivity details = awaitScreen(RadioDetailsActivity.class);
		assertEquals("Skyrock", text(R.id.radio_name_label));

		view(R.id.back_to_list_button).performClick();
		awaitScreen(RadioListActivity.class);
		app.run(300);
		assertTrue(app.current() instanceof RadioListActivity);
		// The details screen opened by the launch is finished, not left under the list.
		assertTrue(details.isFinishing());
	}
}
