/*
 * Shows a splash screen with the version label for two seconds, or until the first touch, and then
 * opens the devices list. onResumed schedules a Launcher on a Handler, onPaused cancels it, and a
 * touch cancels it and runs it at once. When an antenna is already ready, creation skips the
 * splash layout and goes straight to a new radio list.
 */
package com.quaritor.smartantenna.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.TextView;

import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.Antenna;

public class SplashActivity extends AbstractActivity {
	/**
	 * Delay in milliseconds before the devices list opens.
	 */
	private static final int SPLASH_DISPLAY_DURATION = 2000;
	private TextView versionTextView;
	private Handler launcherHandler;
	private Runnable launcher;

	@Override
	protected void onCreated(final Bundle savedInstanceState) {
		i("Launched - settings: " + settings());
		Antenna antenna = Antenna.getCurrent(this);
		if (antenna != null && antenna.isReady()) {
			i("Application already started - switching to radio list");
			// The splash closes itself so back navigation does not return to it.
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
					RadioListActivity.startNewList(SplashActivity.this);
				}
			});
		} else {
			setContentView(R.layout.activity_splash);
			versionTextView = (TextView) findViewById(R.id.versionLabel);
			versionTextView.setText(settings().getVersionLabel());
		}
	}

	@Override
	protected void onResumed() {
		// A fresh handler and launcher on every resume; onPaused and onTouchEvent use these
		// fields, so they must be set here first.
		launcherHandler = new Handler();
		launcher = new Launcher();
		launcherHandler.postDelayed(launcher, SPLASH_DISPLAY_DURATION);
	}

	@Override
	protected void onPaused() {
		// A screen left before its launch drops it; the next resume posts it again.
		launcherHandler.removeCallbacks(launcher);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent evt) {
		// On finger-down the pending delayed launch is removed before running the launcher
		// directly, so the devices list is not opened twice.
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			launcherHandler.removeCallbacks(launcher);
			launcher.run();
		}
		return true;
	}

	private class Launcher implements Runnable {
		public void run() {
			i("Launching devices list");
			runOnUiThread(new Runnable() {
				public void run() {
					finish();
					Intent mainIntent = new Intent(activity, DevicesListActivity.class);
					startActivity(mainIntent);
				}
			});
		}
	}

}
