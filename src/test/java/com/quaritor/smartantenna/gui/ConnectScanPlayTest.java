/*
 * Follows the whole first use: the devices list, picking the antenna, the connection toast and the
 * scan. It then checks the list's pages and plays the top-right station on its details screen.
 * Partway through, it turns the list to landscape while the scan is still under way, and checks
 * that the connection icon survives the configuration change.
 */
package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.domain.AppSettings;
import com.quaritor.smartantenna.domain.Station;
import com.quaritor.smartantenna.start.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class ConnectScanPlayTest extends AppTestCase {
	@Test
	public void pickingTheAntennaConnectsScansAndPlaysAStation() throws Exception {
		start();
		DevicesListActivity devices = awaitScreen(DevicesListActivity.class);
		RadioListActivity radioList = pickAntenna();
		assertEquals(AppStart.ANTENNA_ADDRESS, AppSettings.instance(radioList).getLastAntennaAddress());

		// The toast is the first sign that the link is up.
		await("connected", () -> radioList.getString(R.string.bluetooth_connected).equals(ShadowToast.getTextOfLatestToast()));
		// Turned once the first scan has found stations, before the list shows them.
		long end = System.currentTimeMillis() + 10000;
		// Idles the main looper by hand, as the scan results come through queued messages; the
		// loop stops once the settings hold a scan or after 10 s.
		while (AppSettings.instance(radioList).getScannedStations().isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		Configuration landscape = new Configuration(radioList.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		radioList.onConfigurationChanged(landscape);
		app.run(100);
		ImageView icon = (ImageView) view(R.id.connection_state_icon);
		assertEquals(R.drawable.connection_indicator_ok, shadowOf(icon.getDrawable()).getCreatedFromResId());

		// Voltage FM (unavailable) is left out: eight stations, two pages.
		await("scanned", () -> view(R.id.scanProgressOverlay).getVisibility() == View.GONE && !text(R.id.top_left_station_name).isEmpty());
		assertEquals(List.of("Europe 1", "Virgin Radio", "Skyrock", "Chillout"), page());
		// Eight listed stations with four slots on each page give two page dots.
		assertEquals(2, ((ViewGroup) view(R.id.pages_dots)).getChildCount());
		// Saved as the antenna names them: '?' marks the unavailable one, short names normalised.
		List<String> saved = new ArrayList<>();
		for (Station station : AppSettings.instance(radioList).getScannedStations())
			saved.add(station.getShortName() + (station.isAvailable() ? "" : "?"));
		// Nine entries: the saved scan keeps the unavailable station that the list leaves out.
		assertEquals(List.of("europe1", "virgin", "voltage?", "sky", "chill", "a100gold", "fun", "m2o", "rtl2"), saved);

		view(R.id.top_right_station_background).performClick();
		awaitScreen(RadioDetailsActivity.class);
		assertEquals("Virgin Radio", text(R.id.radio_name_label));
		// 12 is the key of the top-right station, the one just tapped.
		await("playing", () -> app.antenna.getSelectedKey() == 12);
		await("frequency", () -> "178.352MHz".equals(Antenna.getCurrent(app.current()).getPlayedStationFrequency()));
		await("DLS text", () -> text(R.id.station_label).equals("Virgin Radio - Non stop"));
		// The SNR shows as the build is debuggable.
		await("SNR", () -> text(R.id.debug_infos_label).equals("SNR=150"));
		assertEquals(View.VISIBLE, view(R.id.debug_infos_label).getVisibility());
		// With this SNR, the details screen lights two of its three bars.
		assertBars(2);
		ImageView logo = (ImageView) view(R.id.radio_logo_image);
		assertEquals(R.drawable.virgin, shadowOf(logo.getDrawable()).getCreatedFromResId());
		// Picking the antenna also finishes the devices list it was picked from.
		assertTrue(devices.isFinishing());
	}
}
