/*
 * Drives SplashActivity through the runner that AppTestCase shares. It checks the version label
 * and the timed handover to the devices list. It checks that the timer starts over after the app
 * was left, that a tap skips the wait, and that the splash and a radio screen both close when
 * there is no Bluetooth.
 */
package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

public class SplashActivityTest extends AppTestCase {
	@Test
	public void showsTheVersionThenOpensTheDevicesListAfterTwoSeconds() throws Exception {
		start();
		assertEquals("v1.0-b1", text(R.id.versionLabel));
		// Left, it opens nothing; back, it waits its two seconds again.
		app.leave();
		app.run(2500);
		assertTrue(app.current() instanceof SplashActivity);
		app.comeBack();
		// 1.5 s after coming back is short of the two seconds, so the splash still being in front
		// shows that the wait restarted instead of going on from where it was left.
		app.run(1500);
		assertTrue(app.current() instanceof SplashActivity);
		awaitScreen(DevicesListActivity.class);
	}

	@Test
	public void aTapOpensTheDevicesListAtOnce() throws Exception {
		start();
		long now = SystemClock.uptimeMillis();
		app.current().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// The 500 ms limit is well below the two-second wait, so only the tap can have opened the
		// list.
		assertTrue(app.runUntil(() -> app.current() instanceof DevicesListActivity, 500));
	}

	@Test
	public void withoutBluetoothItSaysSoAndCloses() {
		// This is set before the activity is built, because the toast and the finish already show
		// after create and start.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().start().get();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_bluetooth_unavailable),
				ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertTrue(splash.isFinishing());

		// The same on a screen of the antenna's, with no antenna yet.
		ActivityController<RadioDetailsActivity> details = Robolectric.buildActivity(RadioDetailsActivity.class).create().start();
		assertTrue(details.get().isFinishing());
		details.stop().destroy();
	}
}
