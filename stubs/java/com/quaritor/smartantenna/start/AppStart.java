/*
 * The constructor sets up Robolectric's Bluetooth with one bonded device, switches the antenna on
 * and launches the app. From then on, step runs every 10 ms within runUntil. Each step advances
 * the main looper by the wall time since the last step, destroys finishing activities, and turns
 * each start request into a built service or activity. start first sends the activity in front to
 * the background.
 */
package com.quaritor.smartantenna.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaritor.smartantenna.gui.SplashActivity;
import com.quaritor.smartantenna.standin.StandInAntenna;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The start (stand-in for Android's part, in Robolectric, and no more): Bluetooth on with the
 * stand-in antenna paired and switched on, SplashActivity started, then each activity that the
 * app asks for. The main looper runs in step with real time while the app works.
 */
public class AppStart {
	public static final String ANTENNA_ADDRESS = "00:1A:7D:DA:71:13";
	public static final String ANTENNA_NAME = "SmartAntenna DAB";

	public final StandInAntenna antenna;
	private final Application application = RuntimeEnvironment.getApplication();
	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	/** The activities that started and those that resumed, as Android drives them. */
	private final Set<Activity> started = new HashSet<>(), resumed = new HashSet<>();
	private final Set<String> services = new HashSet<>();
	private final List<Intent> systemRequests = new ArrayList<>();
	private long lastStep = System.currentTimeMillis();

	public AppStart(File ensemble) throws IOException {
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ANTENNA_ADDRESS);
		shadowOf(device).setName(ANTENNA_NAME);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		antenna = new StandInAntenna(device, ensemble);
		antenna.switchOn();
		shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
		launch();
	}

	/** What the launcher's icon does: starts SplashActivity. */
	public void launch() {
		start(new Intent(application, SplashActivity.class));
	}

	/** What the home button does: the screen in front goes to the background. */
	public void leave() {
		background(last());
	}

	/** Back to the app: the screen in front restarts and resumes. */
	public void comeBack() {
		ActivityController<? extends Activity> controller = last();
		controller.restart();
		started.add(controller.get());
		controller.resume();
		resumed.add(controller.get());
	}

	/** The activity in front. */
	public Activity current() {
		return last() == null ? null : last().get();
	}

	/** What the app asked of the system (Bluetooth on, discoverability) and is left to answer. */
	public List<Intent> systemRequests() {
		return systemRequests;
	}

	/** Runs the app until the condition holds; false if it still fails after timeoutMillis. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			step();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	public void run(long millis) {
		runUntil(() -> false, millis);
	}

	private void step() {
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
		lastStep = now;
		for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
			if (controller.get().isFinishing()) {
				running.remove(controller);
				background(controller);
				controller.destroy();
			}
		}
		Intent next;
		while ((next = shadowOf(application).getNextStartedService()) != null) {
			// Each service class is created and started only once, with services.size() as its
			// start id. Later start requests for that class are dropped, whereas Android would
			// deliver onStartCommand again.
			if (services.add(next.getComponent().getClassName()))
				Robolectric.buildService(type(next, Service.class), next).create().startCommand(0, services.size());
		}
		// Intents for the app's own package start its activities. All others are only recorded and
		// never answered, unlike Android, which would launch them.
		while ((next = shadowOf(application).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(application.getPackageName()))
				start(next);
			else
				systemRequests.add(next);
		}
	}

	private ActivityController<? extends Activity> last() {
		return running.isEmpty() ? null : running.get(running.size() - 1);
	}

	private static <T> Class<? extends T> type(Intent intent, Class<T> base) {
		try {
			return Class.forName(intent.getComponent().getClassName()).asSubclass(base);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void background(ActivityController<? extends Activity> controller) {
		if (resumed.remove(controller.get()))
			controller.pause();
		if (started.remove(controller.get()))
			controller.stop();
	}

	private void start(Intent intent) {
		ActivityController<? extends Activity> previous = last();
		if (previous != null)
			background(previous);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type(intent, Activity.class), intent).create();
		// As on Android, an activity that finishes early goes no further.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null);
			started.add(controller.get());
		}
		if (!controller.get().isFinishing()) {
			controller.resume().postResume().visible();
			resumed.add(controller.get());
		}
		running.add(controller);
		// The time that Robolectric takes to build the screen is not the app's.
		lastStep = System.currentTimeMillis();
		step();
	}

	/** The front screen's name and the texts that it shows, with the last toast. */
	public String screen() {
		List<String> texts = new ArrayList<>();
		if (current() != null)
			collectTexts(current().getWindow().getDecorView(), texts);
		String toast = ShadowToast.getTextOfLatestToast();
		return (current() == null ? "(none)" : current().getClass().getSimpleName()) + ": " + String.join(" | ", texts)
				+ (toast == null ? "" : "  [toast: " + toast + "]");
	}

	private static void collectTexts(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
