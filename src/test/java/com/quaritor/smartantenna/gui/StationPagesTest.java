/*
 * Checks the station list's paging after connectAndScan: the next and previous buttons, horizontal
 * swipes, and the dots row whose red dot marks the current page. It also checks the details
 * screen: moving between stations, the key awaited as playing, and the signal bars for each
 * station's SNR.
 */
package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;

import org.junit.Test;

import java.util.List;

public class StationPagesTest extends AppTestCase {
	/**
	 * Eight stations in list order, four a page; the details test walks this same order across the
	 * page border.
	 */
	static final List<String> FIRST_PAGE = List.of("Europe 1", "Virgin Radio", "Skyrock", "Chillout");
	static final List<String> SECOND_PAGE = List.of("Radio Gold", "Fun Radio", "m2o", "RTL2");


	/**
	 * Gives the index of the dot drawn from red_dot, which is the current page, or -1 when no dot
	 * is red.
	 */
	private int redDot() {
		ViewGroup dots = (ViewGroup) view(R.id.pages_dots);
		for (int i = 0; i < dots.getChildCount(); i++)
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.red_dot)
				return i;
		return -1;
	}

	@Test
	public void theListPagesWithItsButtonsAndSwipes() throws Exception {
		connectAndScan();
		assertEquals(FIRST_PAGE, page());
		assertEquals(2, ((ViewGroup) view(R.id.pages_dots)).getChildCount());
		assertEquals(0, redDot());
		assertEquals(View.GONE, view(R.id.previous_button).getVisibility());

		view(R.id.next_button).performClick();
		assertEquals(SECOND_PAGE, page());
		assertEquals(1, redDot());
		assertEquals(View.GONE, view(R.id.next_button).getVisibility());
		// performClick reaches even a GONE view's listener, so this checks that next on the last
		// page leaves the page as it is.
		view(R.id.next_button).performClick();
		assertEquals(SECOND_PAGE, page());

		view(R.id.previous_button).performClick();
		assertEquals(FIRST_PAGE, page());
		// A move from 0.95 to 0.05 of the panel goes forward, and the reverse goes back.
		swipe(R.id.stations_control_panel, 0.95f, 0.05f);
		assertEquals(SECOND_PAGE, page());
		swipe(R.id.stations_control_panel, 0.05f, 0.95f);
		assertEquals(FIRST_PAGE, page());
		// Too short to be a swipe.
		swipe(R.id.stations_control_panel, 0.5f, 0.3f);
		assertEquals(FIRST_PAGE, page());
	}

	@Test
	public void theDetailsChangeStationWithButtonsAndSwipesAndPlayIt() throws Exception {
		connectAndScan();
		// The numbers are the station keys awaited as playing, and they do not follow list order:
		// Skyrock is 14 and Chillout 15.
		play(R.id.top_left_station_background, 11);
		assertEquals(View.GONE, view(R.id.previous_button).getVisibility());
		// SNR 190: all three bars.
		await("SNR", () -> text(R.id.debug_infos_label).equals("SNR=190"));
		assertBars(3);

		view(R.id.next_button).performClick();
		assertEquals("Virgin Radio", text(R.id.radio_name_label));
		awaitPlaying(12);
		swipe(R.id.content_panel, 0.95f, 0.05f);
		assertEquals("Skyrock", text(R.id.radio_name_label));
		awaitPlaying(14);
		swipe(R.id.content_panel, 0.95f, 0.05f);
		// These two swipes pass Chillout, the last station of the first page, to reach Radio Gold
		// on the second page, so the details move across pages.
		swipe(R.id.content_panel, 0.95f, 0.05f);
		assertEquals("Radio Gold", text(R.id.radio_name_label));
		awaitPlaying(16);
		// SNR 60: the low bar alone.
		await("SNR", () -> text(R.id.debug_infos_label).equals("SNR=60"));
		assertBars(1);

		swipe(R.id.content_panel, 0.05f, 0.95f);
		assertEquals("Chillout", text(R.id.radio_name_label));
		awaitPlaying(15);
		view(R.id.previous_button).performClick();
		assertEquals("Skyrock", text(R.id.radio_name_label));
		awaitPlaying(14);
	}
}
