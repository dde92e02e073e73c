/*
 * Runs a sticky background service that listens for Bluetooth link events and reacts when a device
 * already known as an antenna connects. The receiver is registered in onCreate and unregistered in
 * onDestroy, so events are handled only while the service exists. On a known device it checks the
 * current Antenna: if none is open it starts a new connection, if the same one dropped it
 * reconnects, if a different one dropped it swaps, and if one is still connected it ignores the
 * new link.
 */
package com.quaritor.smartantenna;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.domain.AntennaConnection;
import com.quaritor.smartantenna.domain.AppSettings;
import com.quaritor.smartantenna.gui.RadioListActivity;

public class AntennaWatchDogService extends Service {

	private static final String TAG = "SmartAntenna_AntennaWatchDogService";
	/**
	 * Set true in onCreate and false in onDestroy, so other classes can read it to tell whether
	 * the service instance currently exists.
	 */
	public static boolean active = false;
	boolean isConnected;
	private final IBinder binder = new Binder();

	public AntennaWatchDogService() {

	}

	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "Receive bluetooth event : " + action);
			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {

				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A device counts as an antenna only if app settings record an earlier connection
				// to its address; any other device is just logged.
				boolean isAntenna = AppSettings
						.instance(AntennaWatchDogService.this)
						.hasAlreadyBeenConnectedTo(device.getAddress());
				Log.i(TAG, "Bluetooth link established with "
						+ device.getName() + "/" + device.getAddress()
						+ " isAntenna: " + isAntenna);
				if (isAntenna)
					onAntennaAutoCalled(device);

			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.i(TAG, "Disconnected from " + device.getName() + " / "
						+ device.getAddress()
						+ " - let AntennaConnection handle it");
			}
		}

		private void onAntennaAutoCalled(BluetoothDevice device) {
			Antenna antenna = Antenna
					.getCurrent(getApplicationContext());
			Log.i(TAG,
					"Antenna auto called: " + device.getAddress() + " old was: " + antenna);
			// With no current antenna, or a closed one, the radio list activity is started to open
			// a fresh connection to the device.
			if (antenna == null || antenna.isClosed()) {
				Log.i(TAG, "Old antenna closed, connecting");
				RadioListActivity.startAndConnectTo(device,
						getApplicationContext());
			} else {	
				if(antenna.getConnectionState() == AntennaConnection.ConnectionState.DISCONNECTED){
					// When the current antenna is disconnected, a matching MAC address reuses the
					// existing object, while a different address closes the old antenna before
					// starting the new one.
					if(antenna.getMacAddress().equals(device.getAddress())){
						Log.i(TAG, "Old antenna disconnected, reconnecting");
						antenna.connect();
					}
					else{
						Log.i(TAG, "Closing old antenna and connecting to new one");
						antenna.close();
						RadioListActivity.startAndConnectTo(device,
								getApplicationContext());
					}						
				}
				else{
					Log.i(TAG, "Old antenna is still connected - ignoring input connection");	
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		AntennaWatchDogService.active = true;
		Log.d(TAG, "Create service " + this);
		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		// Must stay paired with unregisterReceiver in onDestroy, or the receiver outlives the
		// service.
		this.registerReceiver(broadcastReceiver, intentFilter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Received start id " + startId + ": " + intent + " " + this);
		// We want this service to continue running until it is explicitly
		// stopped, so return sticky.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AntennaWatchDogService.active = false;
		Log.d(TAG, "Destroy service");
		this.unregisterReceiver(broadcastReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "On bind");
		// The plain Binder exposes no service methods, so binding gives clients nothing to call.
		return binder;
	}

}
