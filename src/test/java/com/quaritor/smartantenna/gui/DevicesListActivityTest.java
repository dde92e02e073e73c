/*
 * Checks the devices list: how found devices are listed and deduplicated, the wait indicators
 * while discovery runs, and the scan button. It also checks the one-time request to be
 * discoverable, the restart of discovery after Bluetooth is switched on at the list's request, and
 * which panels show in each orientation. Devices come in as ACTION_FOUND broadcasts, and system
 * requests are read back through app.systemRequests.
 */
package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.start.AppStart;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class DevicesListActivityTest extends AppTestCase {
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	private List<String> listedDevices() {
		ListView list = (ListView) view(R.id.devices_list);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter, so the labels are the ones the list would
			// draw, whether or not a row has been laid out.
			View row = list.getAdapter().getView(i, null, list);
			labels.add(((TextView) row.findViewById(R.id.device_name)).getText().toString());
		}
		return labels;
	}

	private void found(String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		// The name is set on the shadow before the broadcast; null leaves the device without a
		// name.
		shadowOf(device).setName(name);
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	private boolean waiting() {
		// Waiting means both the top and the side indicator are visible at once.
		return view(R.id.top_wait).getVisibility() == View.VISIBLE && view(R.id.side_wait).getVisibility() == View.VISIBLE;
	}

	@Test
	public void listsPairedThenDiscoveredDevicesOnceAndRescans() throws Exception {
		start();
		awaitScreen(DevicesListActivity.class);
		assertTrue(waiting());
		found("11:22:33:44:55:66", "Car kit");
		found("11:22:33:44:55:66", "Car kit");
		found("22:33:44:55:66:77", null);
		found(AppStart.ANTENNA_ADDRESS, AppStart.ANTENNA_NAME);
		app.run(100);
		// The antenna comes first though it was found last, the duplicate shows once, and the
		// unnamed device is labelled with its address.
		assertEquals(List.of(AppStart.ANTENNA_NAME, "Car kit", "22:33:44:55:66:77"), listedDevices());

		// Discovery is stopped on the adapter and its end is broadcast by hand, as nothing else
		// sends ACTION_DISCOVERY_FINISHED here.
		adapter.cancelDiscovery();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		app.run(100);
		assertEquals(View.INVISIBLE, view(R.id.top_wait).getVisibility());

		clickScan();
		// A rescan drops the discovered devices and keeps only the antenna.
		assertEquals(List.of(AppStart.ANTENNA_NAME), listedDevices());
		assertTrue(adapter.isDiscovering());
		assertTrue(waiting());
	}

	private void clickScan() {
		ArrayList<View> found = new ArrayList<>();
		// The scan button is found by its text, the scan string of the current activity.
		app.current().getWindow().getDecorView().findViewsWithText(found, app.current().getString(R.string.scan),
				View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void asksForDiscoverabilityOnceAndWarnsWhenRefused() throws Exception {
		start();
		Activity devices = awaitScreen(DevicesListActivity.class);
		assertEquals(1, app.systemRequests().size());
		Intent request = app.systemRequests().get(0);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		// The refusal is fed back as the result of that same request.
		shadowOf(devices).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(devices.getString(R.string.not_discoverable_warning), ShadowToast.getTextOfLatestToast());

		// The next devices list asks nothing.
		devices.finish();
		RuntimeEnvironment.getApplication().startActivity(new Intent(devices, DevicesListActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		// Waits for a different instance, so the finished list cannot satisfy the condition.
		await("a new devices list", () -> app.current() instanceof DevicesListActivity && app.current() != devices);
		assertEquals(1, app.systemRequests().size());
	}

	@Test
	public void rescansWhenBluetoothIsSwitchedOnAtItsRequest() throws Exception {
		start();
		// Disabled after start but before the list appears, so the list finds Bluetooth off and
		// does not start discovery.
		shadowOf(adapter).setEnabled(false);
		Activity devices = awaitScreen(DevicesListActivity.class);
		assertFalse(waiting());
		Intent request = app.systemRequests().stream()
				.filter(intent -> BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction())).findFirst().get();
		shadowOf(adapter).setEnabled(true);
		shadowOf(devices).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(adapter.isDiscovering());
		assertTrue(waiting());
		assertEquals(List.of(AppStart.ANTENNA_NAME), listedDevices());
	}

	@Test
	public void showsSidePanelsInLandscapeAndTheTopPanelInPortrait() throws Exception {
		start();
		Activity devices = awaitScreen(DevicesListActivity.class);
		assertEquals(View.GONE, view(R.id.left_panel).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.top_panel).getVisibility());

		// Copies the current configuration with only the orientation changed, and calls
		// onConfigurationChanged directly.
		Configuration landscape = new Configuration(devices.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		devices.onConfigurationChanged(landscape);
		assertEquals(View.VISIBLE, view(R.id.left_panel).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.right_panel).getVisibility());
		assertEquals(View.GONE, view(R.id.top_panel).getVisibility());
	}
}
