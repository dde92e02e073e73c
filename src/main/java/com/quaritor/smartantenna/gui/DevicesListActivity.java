package com.quaritor.smartantenna.gui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.gui.util.Helper;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Lists paired devices, then devices found by discovery. Picking one opens RadioListActivity
 * connected to it and closes this screen.
 */
public class DevicesListActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

	private BluetoothAdapter bluetoothAdapter;
	private List<BluetoothDevice> bluetoothDevices;
	private ArrayAdapter<BluetoothDevice> devicesListAdapter;
	private View sideWait;
	private View topWait;
	private View topPanel;
	private View leftPanel;
	private View rightPanel;
	/**
	 * Differs from RESULT_BLUETOOTH_ENABLED (3), so onActivityResult can tell the two requests
	 * apart.
	 */
	protected static final int RESULT_BLUETOOTH_DISCOVERABILITY_REQUEST = 99988;

	@Override
	protected void onCreated(Bundle savedInstanceState) {
		setContentView(R.layout.activity_devices_list);

		leftPanel = findViewById(R.id.left_panel);
		rightPanel = findViewById(R.id.right_panel);
		topPanel = findViewById(R.id.top_panel);
		sideWait = findViewById(R.id.side_wait);
		topWait = findViewById(R.id.top_wait);
		// Applied here and again on each configuration change.
		adjustOrientation(getResources().getConfiguration().orientation);
		// Initialize array adapter for paired devices
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		bluetoothDevices = new LinkedList<>();
		// ArrayAdapter keeps this list itself, so add and clear on the adapter change the list
		// that the receiver's contains check and getView read.
		devicesListAdapter = new BluetoothDevicesAdapter(bluetoothDevices);

		ListView devicesListView = (ListView) findViewById(R.id.devices_list);
		devicesListView.setAdapter(devicesListAdapter);
		devicesListView.setOnItemClickListener(this);

		// Register for broadcasts when a device is discovered
		this.registerReceiver(discoveryListener, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		// Register for broadcasts when discovery has finished
		this.registerReceiver(discoveryListener, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		// Paired devices are added before discovery starts; the receiver skips bonded devices for
		// that reason.
		addPairedDevices();
		doDiscovery();
	}

	private void addPairedDevices() {
		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

		// If there are paired devices, add each one to the ArrayAdapter
		for (BluetoothDevice pairedDevice : pairedDevices) {
			d("Found paired device : " + pairedDevice.getName() + " / " + pairedDevice.getAddress());
			devicesListAdapter.add(pairedDevice);
		}
	}

	private void adjustOrientation(int orientation) {
		// Landscape shows the left and right panels, and any other orientation shows the top
		// panel.
		boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;
		Helper.setVisibility(leftPanel, landscape);
		Helper.setVisibility(rightPanel, landscape);
		Helper.setVisibility(topPanel, !landscape);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		adjustOrientation(newConfig.orientation);
	}

	@Override
	protected void onDestroyed() {
		// Make sure we're not doing discovery anymore
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		// Unregister broadcast listeners
		this.unregisterReceiver(discoveryListener);
	}

	/**
	 * The wait indicators are hidden first and shown only if discovery actually starts. With
	 * Bluetooth off they stay hidden until onBluetoothEnabled rescans. A running discovery is
	 * restarted.
	 */
	private void doDiscovery() {
		d("doDiscovery()");
		topWait.setVisibility(View.INVISIBLE);
		sideWait.setVisibility(View.INVISIBLE);
		// Request discover from BluetoothAdapter
		if (bluetoothAdapter.isEnabled()) {
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			bluetoothAdapter.startDiscovery();
			topWait.setVisibility(View.VISIBLE);
			sideWait.setVisibility(View.VISIBLE);
		}
	}

	public void onScanDevicesButtonClicked(View view) {
		i("Scanning again");
		// A rescan rebuilds the list from scratch: clear, paired devices, then discovery.
		devicesListAdapter.clear();
		addPairedDevices();
		doDiscovery();
	}

	// The on-click listener for all devices in the ListViews
	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		// Cancel discovery because it's costly and we're about to
		// connect
		bluetoothAdapter.cancelDiscovery();
		// Get the selected device
		BluetoothDevice device = (BluetoothDevice) av.getItemAtPosition(position);
		i("Selected device : " + device.getName() + " / " + device.getAddress());
		// Discovery has already been cancelled. This screen finishes right after handing the
		// device to RadioListActivity.
		RadioListActivity.startAndConnectTo(device, this);
		this.finish();
	}

	// The BroadcastReceiver that listens for discovered devices and
	// hides the wait indicators when discovery is finished
	private final BroadcastReceiver discoveryListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// If it's already paired, skip it, because it's been
				// listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					// BluetoothDevice equality compares addresses, so a device reported twice is
					// listed once.
					if (!bluetoothDevices.contains(device)) {
						d("Found new device : " + device.getName() + " / " + device.getAddress());
						devicesListAdapter.add(device);
					}
				}
				// When discovery is finished, hide the wait indicators
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				i("Discovery ended");
				// A finished broadcast from a cancelled run can arrive after a rescan has started
				// a new one. The indicators are hidden only if nothing is discovering now.
				if (!bluetoothAdapter.isDiscovering()) {
					topWait.setVisibility(View.INVISIBLE);
					sideWait.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	private class BluetoothDevicesAdapter extends ArrayAdapter<BluetoothDevice> {
		public BluetoothDevicesAdapter(List<BluetoothDevice> devices) {
			super(DevicesListActivity.this, R.layout.device_item, devices);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Reuse the recycled view if possible
			View view = convertView;

			if (view == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.device_item, null);
			}

			final BluetoothDevice device = bluetoothDevices.get(position);

			final TextView nameText = (TextView) view.findViewById(R.id.device_name);
			String label = device.getName();
			// A device with no name, or an empty one, is shown by its address.
			if (label == null || label.equals("")) {
				label = device.getAddress();
			}
			nameText.setText(label);

			return view;
		}
	}

	@Override
	protected void onBluetoothEnabled() {
		// Rescans only if no discovery is already running.
		if (bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering()) {
			onScanDevicesButtonClicked(null);
		}
	}

	@Override
	protected void onResumed() {
		super.onResumed();
		checkBluetoothDiscoverability();
	}

	private void checkBluetoothDiscoverability() {
		final boolean bluetoothAskedForDiscoverability = settings().isBluetoothDiscoverabilityRequested();
		v("bluetooth discoverability requested: " + bluetoothAskedForDiscoverability);
		// Asked once per install: any result sets the flag, so a refusal only shows a warning.
		// onActivityResult runs before onResume, so the request is not repeated. A duration of 0
		// means no timeout.
		if (!bluetoothAskedForDiscoverability) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
			startActivityForResult(discoverableIntent, RESULT_BLUETOOTH_DISCOVERABILITY_REQUEST);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_BLUETOOTH_DISCOVERABILITY_REQUEST) {
			settings().setBluetoothDiscoverabilityRequested(true);
			if (resultCode == RESULT_CANCELED) {
				showToast(R.string.not_discoverable_warning, Toast.LENGTH_LONG);
			}
		}
	}

}
