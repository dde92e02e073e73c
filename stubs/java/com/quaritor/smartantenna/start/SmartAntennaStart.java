/*
 * Prints each changed screen for up to 10 s until the devices list names the antenna, then prints
 * the system requests.
 */
package com.quaritor.smartantenna.start;

import com.quaritor.smartantenna.gui.DevicesListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Runs the app from its start in Robolectric with the stand-in antenna (the ensemble file comes
 * from the system property "ensemble") and prints each screen until the devices list shows the
 * antenna. Run by: mvn test -Dtest=SmartAntennaStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SmartAntennaStart {
	@Test
	public void start() throws Exception {
		AppStart app = new AppStart(new File(System.getProperty("ensemble")));
		String[] shown = {""};
		boolean found = app.runUntil(() -> {
			String screen = app.screen();
			if (!screen.equals(shown[0]))
				System.out.println(shown[0] = screen);
			return app.current() instanceof DevicesListActivity && screen.contains(AppStart.ANTENNA_NAME);
		}, 10000);
		for (android.content.Intent request : app.systemRequests())
			System.out.println("The app asks the system: " + request.getAction());
		if (!found)
			throw new AssertionError("The devices list did not show the antenna");
	}
}
