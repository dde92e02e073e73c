/*
 * Base activity that seals every lifecycle callback, logs it under a per-class tag and forwards it
 * to an empty hook (onCreated, onStarted, onResumed, onPaused, onDestroyed) for subclasses to
 * override. Creation hides the title bar, caches the content container and starts the watchdog
 * service when its static active flag is false. Each start keeps the screen on and checks
 * Bluetooth. If Bluetooth is off, it asks the system to enable it, and a successful answer reaches
 * onBluetoothEnabled through onActivityResult. The visible field is true from onStart or onResume
 * until onPause.
 */
package com.quaritor.smartantenna.gui;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.quaritor.smartantenna.AntennaWatchDogService;
import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.AppSettings;
import com.quaritor.smartantenna.gui.util.Helper;

public abstract class AbstractActivity extends Activity {

	/**
	 * Request code for the system enable-Bluetooth dialog; subclasses starting their own
	 * activities for a result must pick other codes so onActivityResult does not mistake them for
	 * this one.
	 */
	protected static final int RESULT_BLUETOOTH_ENABLED = 3;

	/**
	 * getClass() gives the runtime subclass, so a DevicesListActivity instance logs as
	 * "SmartAntenna_DevicesListActivity".
	 */
	protected String tag = "SmartAntenna_" + getClass().getSimpleName();
	protected final AbstractActivity activity = this;
	View contentView;
	protected boolean visible;

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		v("onCreate");
		// A window feature must be requested before any content is set, and subclasses set theirs
		// in onCreated, so this runs before that hook.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The content frame is the parent of whatever layout a subclass sets later, so this cached
		// reference stays valid after setContentView.
		contentView = getWindow().getDecorView().findViewById(android.R.id.content);
		if (!AntennaWatchDogService.active) {
			d("Starting service watch dog");
			startService(new Intent(this, AntennaWatchDogService.class));
		}
		onCreated(savedInstanceState);
	}
	
	protected void onCreated(Bundle savedInstanceState) {/*default*/}

	@Override
	protected final void onStart() {
		super.onStart();
		v("onStart");
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// finish() inside the check does not stop this method, so visible is still set and
		// onStarted still runs when the activity is closing.
		checkBluetoothAvailability();
		visible = true;
		onStarted();
	}

	protected void onStarted() {/*default*/}
	
	/**
	 * Skipped in the debug-without-antenna mode. With no adapter it shows a toast and finishes.
	 * With a disabled adapter it waits 500 ms on the calling thread and checks again, so an
	 * adapter that is just switching on is not prompted; if it is still off, the system enable
	 * request is started.
	 */
	private void checkBluetoothAvailability() {
		if (!settings().isDebugWithNoAntenna()) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				showToast(R.string.msg_bluetooth_unavailable, Toast.LENGTH_LONG);
				this.finish();
				return;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				Helper.sleep(500);
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, RESULT_BLUETOOTH_ENABLED);
				}
			}
		}
	}

	protected void showToast(int msgResId, int duration) {
		Toast toast = Toast.makeText(this, msgResId, duration);
		toast.show();
	}


	@Override
	protected final void onResume() {
		super.onResume();
		v("onResume");
		visible = true;
		onResumed();
	}

	protected void onResumed() {/*default*/}

	@Override
	protected final void onStop() {
		super.onStop();
		v("onStop");
	}

	@Override
	protected final void onPause() {
		super.onPause();
		v("onPause");
		visible = false;
		onPaused();
	}
	
	protected void onPaused() {/*default*/}

	@Override
	protected final void onRestart() {
		super.onRestart();
		v("onRestart");
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
		v("onDestroy");
		onDestroyed();
	}

	protected void onDestroyed() {/*default*/

	}

	protected void v(String msg) {
		Log.i(tag, msg);
	}

	protected void d(String msg) {
		Log.i(tag, msg);
	}

	protected void i(String msg) {
		Log.i(tag, msg);
	}

	protected void w(String msg) {
		Log.w(tag, msg);
	}

	protected void e(String msg) {
		Log.e(tag, msg);
	}
	
	protected int getResourceId(String typeName, String pIdentifier) {
		return Helper.getResourceId(getResources(), typeName, pIdentifier);
	}

	protected int getDrawableResourceId(String name) {
		return Helper.getDrawableResourceId(getResources(), name);
	}

	protected AppSettings settings() {
		return AppSettings.instance(this);
	}

	protected boolean isLandscape() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	protected View getContentView() {
		return contentView;
	}
	
	/**
	 * Shrinks the header bar to the full display width minus progress, for example 720 px minus 90
	 * gives 630 px. The current layout must contain header_bar.
	 */
	protected void setHeaderBorderMargin(int progress) {
		Display display = getWindowManager().getDefaultDisplay();
		View header = findViewById(R.id.header_bar);
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.width = display.getWidth() - progress;
		header.setLayoutParams(params);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		d("Activity result: " + requestCode + " => " + resultCode);
		// Only an accepted enable request triggers the hook; a refusal is only logged.
		if (requestCode == RESULT_BLUETOOTH_ENABLED && resultCode == RESULT_OK) {
			onBluetoothEnabled();
		}
	}

	protected void onBluetoothEnabled() {/*default*/}
	
	/**
	 * The start goes through the application context, which needs NEW_TASK. REORDER_TO_FRONT
	 * brings an existing instance of the target forward instead of stacking a new one.
	 */
	protected static void forceStartActivity(Context currentApplicationContext, Intent intent) {
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		currentApplicationContext.getApplicationContext().startActivity(intent);
	}
}
