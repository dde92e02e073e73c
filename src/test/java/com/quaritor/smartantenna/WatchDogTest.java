/*
 * Checks how the app reacts to Bluetooth links made outside its own screens. A link from the
 * antenna's address reopens the radio list and connects, while one from any other address leaves
 * the devices list in front. After the details screen is closed, a dropped and restored link
 * brings the list back playing the same station.
 */
package com.quaritor.smartantenna;

import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.gui.DevicesListActivity;
import com.quaritor.smartantenna.gui.RadioDetailsActivity;
import com.quaritor.smartantenna.gui.RadioListActivity;
import com.quaritor.smartantenna.start.AppStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WatchDogTest extends AppTestCase {
	private void linked(String address) {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		// Sent as the system broadcast for a new ACL link, with the device in EXTRA_DEVICE.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	@Test
	public void aLinkFromAKnownAntennaConnectsItAndOtherLinksChangeNothing() throws Exception {
		connectAndScan();
		view(R.id.connection_state_icon).performClick();
		awaitScreen(DevicesListActivity.class);

		linked("66:55:44:33:22:11");
		// Runs the app a while before checking, so a wrong reaction would have had time to change
		// the screen.
		app.run(300);
		assertTrue(app.current() instanceof DevicesListActivity);

		linked(AppStart.ANTENNA_ADDRESS);
		RadioListActivity list = awaitScreen(RadioListActivity.class);
		await("connected", () -> Antenna.getCurrent(list).isReady());
		assertTrue(!Antenna.getCurrent(list).isClosed());
	}

	@Test
	public void theBackgroundListenerBringsTheListBackOnReconnection() throws Exception {
		connectAndScan();
		RadioDetailsActivity details = play(R.id.top_left_station_background, 11);
		details.finish();
		// Lets the finish take effect before the link is dropped.
		app.run(100);
		app.antenna.dropLink();
		// The antenna stays off for 1.5 s before it is switched on again.
		app.run(1500);
		app.antenna.switchOn();
		awaitScreen(RadioListActivity.class);
		awaitPlaying(11);
	}
}
