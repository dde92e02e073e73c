/*
 * Checks adding and removing favourites by long presses, on the list's slots and on the details
 * screen. It also checks the favourites page, opened from either screen.
 */
package com.quaritor.smartantenna.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.quaritor.smartantenna.AppTestCase;
import com.quaritor.smartantenna.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class FavouritesTest extends AppTestCase {
	private void longPress(int id, int toast) {
		// The long press must be handled, and the latest toast must show the expected string.
		assertTrue(view(id).performLongClick());
		assertEquals(app.current().getString(toast), ShadowToast.getTextOfLatestToast());
	}


	@Test
	public void longPressesInTheListAddAndRemoveFavourites() throws Exception {
		connectAndScan();
		// Disabled while there is no favourite.
		assertFalse(view(R.id.favorite_button).isEnabled());
		longPress(R.id.top_left_station_background, R.string.favorite_added);
		longPress(R.id.bottom_left_station_background, R.string.favorite_added);
		assertTrue(view(R.id.favorite_button).isEnabled());
		longPress(R.id.bottom_left_station_background, R.string.favorite_removed);
		longPress(R.id.top_right_station_background, R.string.favorite_added);

		view(R.id.favorite_button).performClick();
		// Two favourites remain after the add, add, remove and add above, so the last two slots
		// are empty.
		assertEquals(List.of("Europe 1", "Virgin Radio", "", ""), page());
		assertEquals(View.GONE, view(R.id.favorite_button).getVisibility());
		longPress(R.id.top_left_station_background, R.string.favorite_removed);
		// Removing on the favourites page shifts the rest up at once.
		assertEquals(List.of("Virgin Radio", "", "", ""), page());

		view(R.id.back_to_whole_list_button).performClick();
		assertEquals(StationPagesTest.FIRST_PAGE, page());
		assertEquals(View.VISIBLE, view(R.id.favorite_button).getVisibility());
	}

	@Test
	public void longPressesOnTheDetailsAddAndRemoveAndItsButtonOpensTheFavourites() throws Exception {
		connectAndScan();
		play(R.id.top_right_station_background, 12);
		assertFalse(view(R.id.favorite_button).isEnabled());
		// The name and the logo act on the same played station, so each press toggles it: added,
		// removed, then added again.
		longPress(R.id.radio_name_label, R.string.favorite_added);
		assertTrue(view(R.id.favorite_button).isEnabled());
		longPress(R.id.radio_logo_image, R.string.favorite_removed);
		assertFalse(view(R.id.favorite_button).isEnabled());
		longPress(R.id.radio_logo_image, R.string.favorite_added);

		view(R.id.favorite_button).performClick();
		awaitScreen(RadioListActivity.class);
		assertEquals(List.of("Virgin Radio", "", "", ""), page());
		// The list opened this way shows only the favourites, with its way back to the whole list.
		assertEquals(View.VISIBLE, view(R.id.back_to_whole_list_button).getVisibility());
	}
}
