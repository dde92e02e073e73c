/*
 * Binds each connected screen to the shared current Antenna, rebuilding it from the last saved
 * device address when none exists, and registers the screen as its listener. Connection callbacks,
 * possibly off the UI thread, are filtered through the tri-state wasConnected so each transition
 * updates the icon and scan button once on the UI thread before reaching the subclass hooks. On
 * destroy the screen hands its listener slot to a BackgroundAntennaListener so later connection
 * events are still handled. Subclasses supply the layout id and the created, available and
 * unavailable hooks.
 */
package com.quaritor.smartantenna.gui;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.domain.AntennaListener;

public abstract class AbstractConnectedActivity extends AbstractActivity implements AntennaListener {

	protected Antenna antenna;
	protected ImageView connectionStateIcon;
	protected ImageView scanStationsButton;

	@Override
	protected final void onCreated(Bundle savedInstanceState) {
		if (Antenna.getCurrent(this) == null) {
			// With no adapter no antenna can be built: onStart's check then says so and finishes.
			if (BluetoothAdapter.getDefaultAdapter() == null)
				return;
			String lastAddress = settings().getLastAntennaAddress();
			// The saved address is turned back into a device handle and installed as the current
			// antenna; it is re-read below so both branches use the same object.
			final BluetoothDevice lastDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lastAddress);
			Antenna.setCurrent(this, lastDevice);
		}
		this.antenna = Antenna.getCurrent(this);
		this.antenna.setListener(this);
		// Safe to set here because the base class already requested the no-title feature.
		setContentView(getContentViewResourceId());
		connectionStateIcon = (ImageView) findViewById(R.id.connection_state_icon);
		scanStationsButton = (ImageView) findViewById(R.id.scan_stations_button);
		onCreatedWithAntenna(savedInstanceState);
		// The ready path is silent (no toast) and leaves wasConnected null, so the first
		// onConnected callback from the antenna still shows the toast. The not-ready path sets
		// wasConnected to false.
		if (antenna.isReady()) {
			i("Antenna is ready: enabling connected view state - state = " + antenna.getState());
			onConnected(true);
		} else {
			i("Antenna is not ready: enabling disconnected view state - state = " + antenna.getState());
			onDisconnected();
		}
	}
	
	@Override
	protected final void onDestroyed() {
		// Nothing was bound when onCreated found no Bluetooth.
		if (antenna == null)
			return;
		// Subclass cleanup runs while this activity is still the antenna's listener.
		onDestroyedBeforeReleasingAntenna();
		final Antenna current = Antenna.getCurrent(this);
		if (current != null) {
			// Hands over to a background listener built on the application context, which outlives
			// this activity.
			current.replaceListener(this, new BackgroundAntennaListener(this.getApplicationContext()));
		}
	}

	protected void onDestroyedBeforeReleasingAntenna() {/*default*/}

	@Override
	public void onConnected(Antenna source) {
		// Null counts as not connected, so only the first connection or a change from disconnected
		// passes; a second onConnected in a row is ignored.
		if (wasConnected == null || !wasConnected) {
			wasConnected = true;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onConnected(false);
				};
			});
		}
	}

	/**
	 * Runs on the UI thread. silent only suppresses the toast; the icon, button and hook are
	 * updated either way.
	 */
	private void onConnected(boolean silent) {
		v("On connected");
		if (!silent) {
			showToast(R.string.bluetooth_connected, Toast.LENGTH_SHORT);
		}
		connectionStateIcon.setImageResource(R.drawable.connection_indicator_ok);
		scanStationsButton.setEnabled(true);
		onAntennaAvailable();
	}

	/**
	 * null until the first callback-driven transition, then the last state applied to the views.
	 */
	private Boolean wasConnected;

	@Override
	public void onDisconnected() {
		// Null counts as connected here, so the first disconnect always updates the views.
		if (wasConnected == null || wasConnected) {
			wasConnected = false;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					v("On disconnected");
					connectionStateIcon.setImageResource(R.drawable.connection_indicator_ko);
					scanStationsButton.setEnabled(false);
					onAntennaUnavailable();
				};
			});
		}
	}

	@Override
	public void onReconnectTimeout() {
		showToast(R.string.connection_timeout, Toast.LENGTH_LONG);
		onChangeDeviceClicked(null);
	}

	/**
	 * Closes the antenna before opening the device picker; view is unused and may be null, as in
	 * the timeout path.
	 */
	public void onChangeDeviceClicked(View view) {
		i("Change device clicked !");
		connectionStateIcon.setImageResource(R.drawable.connection_indicator_selected);
		antenna.close();
		finish();
		Intent devicesListIntent = new Intent(this, DevicesListActivity.class);
		startActivity(devicesListIntent);
	}

	protected abstract int getContentViewResourceId();

	protected abstract void onCreatedWithAntenna(Bundle savedInstanceState);

	protected abstract void onAntennaAvailable();

	protected abstract void onAntennaUnavailable();

}
