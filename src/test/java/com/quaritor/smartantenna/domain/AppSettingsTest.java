/*
 * Checks that AppSettings keeps its values across a reopening: the last antenna address and its
 * history, the last and scanned stations, and the favourites. A reopening drops the cached
 * instance, so the next instance call reads the shared preferences again.
 */
package com.quaritor.smartantenna.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** As at the app's next start: read again from the preferences. */
	private AppSettings reopened() {
		// The instance is cached in a static; without clearing it, every call would return the
		// same object and nothing would be read back.
		ReflectionHelpers.setStaticField(AppSettings.class, "appSettings", null);
		return AppSettings.instance(context);
	}

	@Before
	public void forgetEarlierRuns() {
		reopened();
	}

	@Test
	public void addressHistoryKnowsEveryAntennaConnectedBefore() {
		AppSettings settings = AppSettings.instance(context);
		settings.setLastAntennaAddress("AA:AA:AA:AA:AA:AA");
		// The same address twice in a row; the other one must still be unknown.
		settings.setLastAntennaAddress("AA:AA:AA:AA:AA:AA");
		assertFalse(settings.hasAlreadyBeenConnectedTo("BB:BB:BB:BB:BB:BB"));
		settings.setLastAntennaAddress("BB:BB:BB:BB:BB:BB");
		// Reopened after the second address, so both must have been written to the preferences,
		// not only held in memory.
		settings = reopened();
		assertEquals("BB:BB:BB:BB:BB:BB", settings.getLastAntennaAddress());
		assertTrue(settings.hasAlreadyBeenConnectedTo("AA:AA:AA:AA:AA:AA"));
		assertTrue(settings.hasAlreadyBeenConnectedTo("BB:BB:BB:BB:BB:BB"));
		assertFalse(settings.hasAlreadyBeenConnectedTo("CC:CC:CC:CC:CC:CC"));
	}

	@Test
	public void stationsAreEncodedAndDecodedWhole() {
		AppSettings settings = AppSettings.instance(context);
		settings.setLastSelectedStation(new Station(101, "ab", "AB One", true));
		List<Station> scan = new ArrayList<>();
		scan.add(new Station(7, "fip", "FIP", true));
		scan.add(new Station(8, "test", "Test", false));
		settings.setScannedStations(scan);

		settings = reopened();
		Station last = settings.getLastSelectedStation();
		assertEquals(101, last.getKey());
		assertEquals("ab", last.getShortName());
		assertEquals("AB One", last.getLongName());
		assertTrue(last.isAvailable());
		assertEquals(2, settings.getScannedStations().size());
		assertFalse(settings.getScannedStations().get(1).isAvailable());
		// Only the available station is kept, and it matches a station with just its key, so the
		// comparison relies on Station equality ignoring the names.
		assertEquals(List.of(new Station(7, "", "", true)), settings.getAvailableStations());

		// An entry without its four fields decodes to nothing.
		settings.backingPreferences.edit().putString("LastSelectedStation", "5::::x::::y").commit();
		assertNull(reopened().getLastSelectedStation());
	}

	@Test
	public void favouritesAreAddedRemovedAndKept() {
		AppSettings settings = AppSettings.instance(context);
		Station fip = new Station(7, "fip", "FIP", true);
		Station nova = new Station(9, "nova", "Nova", true);
		settings.addFavoriteStation(fip);
		settings.addFavoriteStation(nova);
		// Removed through a station that has only the key, so removal matches by key too.
		settings.removeFavoriteStation(new Station(7, "", "", true));
		settings = reopened();
		assertFalse(settings.isFavoriteStation(fip));
		assertTrue(settings.isFavoriteStation(nova));
		assertEquals("Nova", settings.getFavoritesStations().get(0).getLongName());
	}
}
