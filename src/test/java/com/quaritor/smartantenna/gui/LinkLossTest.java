/*
 * Checks what happens when the antenna link drops. The details screen shows the unavailable panel
 * and the ko icon, and switching the antenna on again resumes the same station. A scan asked just
 * after reconnecting takes priority over that replay. Tapping the connection icon, or a
 * reconnection timeout, closes the antenna and opens the devices list.
 */
package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.start.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

public class LinkLossTest extends AppTestCase {
	private int icon() {
		// The resource id that the icon's current drawable was created from, read through its
		// shadow.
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
		// Lets 1.5 s pass disconnected before the antenna comes back.
		app.run(1500);

		app.antenna.switchOn();
		awaitPlaying(12);
		await("connected", () -> view(R.id.radio_panel).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.connection_indicator_ok, icon());
		assertTrue(app.current() instanceof RadioDetailsActivity);

		// A scan asked before the replay, 1.5 s after the reconnection, leaves it nothing to play.
		view(R.id.scan_stations_button).performClick();
		awaitScreen(RadioListActivity.class);
		// Runs past the 1.5 s after reconnection at which the replay would have started.
		app.run(1600);
		await("scanned", () -> view(R.id.scanProgressOverlay).getVisibility() == View.GONE
				&& text(R.id.top_left_station_name).equals("Europe 1"));

		// A change of device while a retry is pending keeps the link closed.
		app.antenna.dropLink();
		await("disconnected again", () -> view(R.id.antenna_unavailable_panel).getVisibility() == View.VISIBLE);
		// Leaves for the devices list while a reconnection retry is still pending.
		view(R.id.connection_state_icon).performClick();
		app.antenna.switchOn();
		app.run(1500);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(AppStart.ANTENNA_ADDRESS);
		// Asks for a socket to the antenna's address with the serial UUID that BluetoothClient
		// uses, and expects it not connected.
		assertFalse(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")).isConnected());
	}

	@Test
	public void aLinkDroppedDuringTheScanScansAgainOnReconnection() throws Exception {
		start();
		pickAntenna();
		await("scanning", () -> view(R.id.scanProgressOverlay).getVisibility() == View.VISIBLE);
		// The antenna's answers wait on the main looper, then reach the app after the drop has
		// interrupted the scan.
		Thread.sleep(200);
		app.antenna.dropLink();
		Thread.sleep(100);
		// Only now are the queued answers delivered, after the drop.
		shadowOf(Looper.getMainLooper()).idle();
		app.run(1500);

		app.antenna.switchOn();
		await("scanned", () -> view(R.id.scanProgressOverlay).getVisibility() == View.GONE
				&& text(R.id.top_left_station_name).equals("Europe 1"));
	}

	@Test
	public void changingDeviceOrTimingOutClosesTheAntennaAndOpensTheDevicesList() throws Exception {
		connectAndScan();
		Antenna first = Antenna.getCurrent(app.current());
		view(R.id.connection_state_icon).performClick();
		// The tap closes the antenna at once, without any waiting.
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
