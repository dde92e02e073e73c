package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.Antenna;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LinkLossTest extends AppTestCase {
	private int icon() {
		return shadowOf(((ImageView) view(R.id.connection_state_icon)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aDroppedLinkShowsDisconnectedAndTheReconnectionPlaysAgain() throws Exception {
		connectAndScan();
		play(R.id.top_right_station_background, 12);
		app.antenna.dropLink();
		await("disconnected", () -> view(R.id.antenna_unavailable_panel).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.radio_panel).getVisibility());
		assertEquals(R.drawable.connection_indicator_ko, icon());
		app.run(1500);

		app.antenna.switchOn();
		awaitPlaying(12);
		await("connected", () -> view(R.id.radio_panel).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.connection_indicator_ok, icon());
		assertTrue(app.current() instanceof RadioDetailsActivity);
	}

	@Test
	public void changingDeviceOrTimingOutClosesTheAntennaAndOpensTheDevicesList() throws Exception {
		connectAndScan();
		Antenna first = Antenna.getCurrent(app.current());
		view(R.id.connection_state_icon).performClick();
		assertTrue(first.isClosed());

		// The same antenna again.
		pickAntenna();
		await("stations", () -> !text(R.id.top_left_station_name).isEmpty());
		play(R.id.top_left_station_background, 11);
		Antenna second = Antenna.getCurrent(app.current());
		((RadioDetailsActivity) app.current()).onReconnectTimeout();
		assertEquals(app.current().getString(R.string.connection_timeout), ShadowToast.getTextOfLatestToast());
		awaitScreen(DevicesListActivity.class);
		assertTrue(second.isClosed());
	}
}
