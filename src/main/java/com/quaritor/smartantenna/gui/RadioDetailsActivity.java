/*
 * Shows one station from the available-station list with its logo, long name, current label and a
 * three-bar signal meter, and lets the user step to neighbouring stations with buttons or swipes.
 * The fields station and currentStationIndex together mark the shown station; each step changes
 * the index, reads the station at that index, then calls adjustNavigationControls and
 * configureStation in that order. configureStation fills the views from the antenna when it
 * already plays this station, stores the choice in settings and registers the activity as play
 * listener. Otherwise it hands the station to a LaunchPlayThread, which plays it after a pause.
 * Antenna callbacks post their view updates through runOnUiThread.
 */
package com.quaritor.smartantenna.gui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaritor.smartantenna.R;
import com.quaritor.smartantenna.domain.AntennaPlayListener;
import com.quaritor.smartantenna.domain.SignalStrength;
import com.quaritor.smartantenna.domain.Station;
import com.quaritor.smartantenna.gui.swipe.SwipableLayout;
import com.quaritor.smartantenna.gui.util.Helper;

import java.util.List;

public class RadioDetailsActivity extends AbstractConnectedActivity implements AntennaPlayListener {

	private List<Station> stations;
	private Station station;
	private int currentStationIndex;
	private ImageView radioLogoImage;
	private SwipableLayout contentPanel;
	private View favoriteButton;
	private TextView radioNameLabel;
	private TextView stationLabel;
	private View signalIndicatorLow;
	private View signalIndicatorMedium;
	private View signalIndicatorHigh;
	private View radioPanel;
	private View radioUnavailablePanel;
	private View previousButton;
	private View nextButton;
	private TextView debugInfosLabel;

	/**
	 * Pending delayed play, guarded by the activity's monitor in configureStation; it is reused
	 * while it is still waiting and replaced once it has ended its wait.
	 */
	private LaunchPlayThread launchPlayThread;

	@Override
	protected void onCreatedWithAntenna(final Bundle savedInstanceState) {
		contentPanel = (SwipableLayout) findViewById(R.id.content_panel);
		radioPanel = findViewById(R.id.radio_panel);
		radioUnavailablePanel = findViewById(R.id.antenna_unavailable_panel);
		previousButton = findViewById(R.id.previous_button);
		nextButton = findViewById(R.id.next_button);
		radioLogoImage = (ImageView) findViewById(R.id.radio_logo_image);
		radioNameLabel = (TextView) findViewById(R.id.radio_name_label);
		debugInfosLabel = (TextView) findViewById(R.id.debug_infos_label);
		Helper.setVisibility(debugInfosLabel, settings().isDebugMode());
		stationLabel = (TextView) findViewById(R.id.station_label);
		signalIndicatorLow = findViewById(R.id.signal_indicator_low);
		signalIndicatorMedium = findViewById(R.id.signal_indicator_medium);
		signalIndicatorHigh = findViewById(R.id.signal_indicator_high);
		favoriteButton = findViewById(R.id.favorite_button);
		// The favorites shortcut is enabled only while at least one favorite exists; the
		// long-click listeners keep this flag in step afterwards.
		favoriteButton.setEnabled(!settings().getFavoritesStations().isEmpty());
		stations = settings().getAvailableStations();
		station = settings().getLastSelectedStation();
		// Becomes -1 when the last selected station is not in the list; previous then stays
		// hidden, and next shows whenever the list is non-empty, leading to index 0.
		currentStationIndex = stations.indexOf(station);
		contentPanel.setOnSwipeListener(new ChangeRadioSwipeListener(this));
		adjustNavigationControls();
		configureStation();
	}

	/**
	 * Hides previous at the first index and next at the last; the click handlers use this
	 * visibility as their bounds check, so it must run after every index change. With a single
	 * station both are hidden.
	 */
	private void adjustNavigationControls() {
		Helper.setVisibility(previousButton, currentStationIndex > 0);
		Helper.setVisibility(nextButton, currentStationIndex < stations.size() - 1);
	}

	/**
	 * Label, debug text and meter are blanked first so values from the previous station never
	 * linger; if the antenna already plays this station, its current label and signal replace the
	 * blanks.
	 */
	private void configureStation() {
		i("Configuring station " + station);
		debugInfosLabel.setText("");
		stationLabel.setText("");
		stationLabel.setSelected(true);
		onSignalStrengthAvailable(SignalStrength.NONE, 0);
		if (antenna.getPlayedStation() != null && antenna.getPlayedStation().equals(station)) {
			stationLabel.setText(antenna.getPlayedStationLabel());
			onSignalStrengthAvailable(antenna.getPlayedStationSignalStrength(), antenna.debugSnr);
		}
		Integer coverResId = getCoverResourceId(station);
		if(coverResId ==null){
			coverResId = Helper.getDrawableResourceId(getResources(), "blank");
		}
		radioLogoImage.setImageResource(coverResId);
		setupFavoriteListeners(station);
		radioNameLabel.setText(station.getLongName());
		settings().setLastSelectedStation(station);
		antenna.setPlayListener(this);
		// Rapid swipes reach this block repeatedly: a thread still waiting just takes the new
		// station and restarts its pause, and only once it has ended its wait (tryChangeStation
		// returns false) is a new thread started.
		if (antenna.getPlayedStation() == null || !antenna.getPlayedStation().equals(station) ) {
			synchronized (this) {
				if (launchPlayThread == null || !launchPlayThread.tryChangeStation(station)) {
					launchPlayThread = new LaunchPlayThread(station);
					launchPlayThread.start();
				}
			}
		}
	}

	/**
	 * Name and logo share one long-click action that toggles favorite status; each listener calls
	 * back here afterwards, so the next long click does the opposite.
	 */
	private void setupFavoriteListeners(Station station) {
		boolean isFavorite = settings().isFavoriteStation(station);
		radioNameLabel
				.setOnLongClickListener(isFavorite ? onLongClickRemoveFromFavoriteListener : onLongClickAddToFavoriteListener);
		radioLogoImage
				.setOnLongClickListener(isFavorite ? onLongClickRemoveFromFavoriteListener : onLongClickAddToFavoriteListener);
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.activity_radio_details;
	}

	@Override
	public void onFrequencyAvailable(final String freq) {
	}

	@Override
	public void onMusicStyleAvailable(final String style) {
	}

	@Override
	public void onMusicLabelAvailable(final String label) {
		d("onMusicLabelAvailable " + label);
		runOnUiThread(new Runnable() {
			public void run() {
				stationLabel.setText(label);
			}
		});
	}

	@Override
	public void onSignalStrengthAvailable(final SignalStrength signalStrength, final  int snr) {
		d("onSignalStrengthAvailable "+snr);
		// A null strength is ignored entirely, leaving the meter and SNR text as they were.
		if (signalStrength != null){
			// The ordinal drives a cumulative meter: ordinal 2 lights low and medium and leaves
			// high as signal_none, ordinal 0 lights nothing.
			final int strengthVal = signalStrength.ordinal();		
			runOnUiThread(new Runnable() {
				public void run() {
					debugInfosLabel.setText("SNR="+snr);
					signalIndicatorLow.setBackgroundResource(strengthVal > 0 ? R.color.signal_low : R.color.signal_none);			
					signalIndicatorMedium.setBackgroundResource(strengthVal > 1 ? R.color.signal_medium : R.color.signal_none);			
					signalIndicatorHigh.setBackgroundResource(strengthVal > 2 ? R.color.signal_high : R.color.signal_none);			
				}
			});
		}
	}

	@Override
	protected void onAntennaAvailable() {
		radioPanel.setVisibility(View.VISIBLE);
		radioUnavailablePanel.setVisibility(View.GONE);
	}

	@Override
	protected void onAntennaUnavailable() {
		// Clears the meter so an unavailable antenna does not show the last signal.
		onSignalStrengthAvailable(SignalStrength.NONE, 0);
		radioPanel.setVisibility(View.GONE);
		radioUnavailablePanel.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroyedBeforeReleasingAntenna() {
		// Unregisters before the antenna is released so later play callbacks do not reach this
		// activity's views.
		antenna.removePlayListener(this);
	}

	public void onScanButtonClicked(final View view) {
		finish();
		RadioListActivity.startAndScan(RadioDetailsActivity.this);
	}

	public void onBackToListClicked(final View view) {
		d("On back to list clicked !");
		finish();
		startActivity(new Intent(this, RadioListActivity.class));
	}

	public void onPreviousPageClicked(final View view) {
		// Swipes call this with a null view and no bounds check of their own, so the hidden button
		// is what keeps the index from going below zero.
		if (previousButton.getVisibility() != View.VISIBLE) {
			d("previous page unavailable - discarding");
			return;
		}
		d("On previous page clicked !");
		currentStationIndex--;
		station = stations.get(currentStationIndex);
		adjustNavigationControls();
		configureStation();
	}

	public void onNextPageClicked(final View view) {
		// Same guard at the top end: a hidden next button means the index is already the last one.
		if (nextButton.getVisibility() != View.VISIBLE) {
			d("next page unavailable - discarding");
			return;
		}
		d("On next page clicked !");
		currentStationIndex++;
		station = stations.get(currentStationIndex);
		adjustNavigationControls();
		configureStation();
	}

	public void onFavoriteButtonClicked(final View view) {
		i("Favorite clicked !");
		finish();
		RadioListActivity.startInFavoriteMode(RadioDetailsActivity.this);
	}

	private OnLongClickListener onLongClickAddToFavoriteListener = new OnLongClickListener() {
		public boolean onLongClick(final View view) {
			// station is read at click time, so the action applies to the station shown now, not
			// the one shown when the listener was attached.
			settings().addFavoriteStation(station);
			setupFavoriteListeners(station);
			favoriteButton.setEnabled(true);
			showToast(R.string.favorite_added, Toast.LENGTH_SHORT);
			return true;
		}
	};
	private OnLongClickListener onLongClickRemoveFromFavoriteListener = new OnLongClickListener() {
		public boolean onLongClick(final View view) {
			settings().removeFavoriteStation(station);
			setupFavoriteListeners(station);
			// Adding always enables the shortcut, but removing disables it only when no favorite
			// is left.
			if (settings().getFavoritesStations().isEmpty()) {
				favoriteButton.setEnabled(false);
			}
			showToast(R.string.favorite_removed, Toast.LENGTH_SHORT);
			return true;
		}
	};

	/**
	 * Routes swipe gestures into the same handlers as the buttons, including their visibility
	 * guard.
	 */
	public static class ChangeRadioSwipeListener extends AbstractNavigationSwipeListener<RadioDetailsActivity> {
		public ChangeRadioSwipeListener(final RadioDetailsActivity activity) {
			super(activity);
		}

		@Override
		public void onNext() {
			activity.onNextPageClicked(null);
		}

		@Override
		public void onPrevious() {
			activity.onPreviousPageClicked(null);
		}
	}

	private Integer getCoverResourceId(final Station station) {
		Integer coverResId = null;
		// Logos are looked up only when the network country is "fr", ignoring case; elsewhere, or
		// when the short name yields a non-positive id, null is returned and configureStation uses
		// the blank drawable.
		if(getCurrentCountryIsoCode().equalsIgnoreCase("fr")){
			int resId = Helper.getDrawableResourceId(getResources(),station.getShortName());
			if(resId>0)
				coverResId = resId;
		}
		return coverResId;
	}
	
	
	private String getCurrentCountryIsoCode(){
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = telephonyManager.getNetworkCountryIso();
		// A null country becomes empty, so the comparison in getCoverResourceId simply fails to
		// match.
		if(countryCode==null)countryCode="";
		d("country code: "+countryCode);
		return countryCode;
	}


	/**
	 * Delays playing a station so that fast station changes only play the last one selected.
	 */
	private class LaunchPlayThread extends Thread {
		private boolean wait;
		private boolean waitEnded;
		private Station playedStation;

		public LaunchPlayThread(final Station playedStation) {
			this.playedStation = playedStation;
			wait = true;
		}

		/**
		 * Succeeds only before run sets waitEnded; the new station then replaces the old one and
		 * wait is set again, so run loops for another full 700 ms pause. Nothing notifies the
		 * thread, so the current pause runs to its end: a change 300 ms into the first pause plays
		 * the new station about 1400 ms after start.
		 */
		public synchronized boolean tryChangeStation(final Station newPlayedStation) {
			if (waitEnded) {
				return false;
			}
			playedStation = newPlayedStation;
			wait = true;
			return true;
		}

		@Override
		public void run() {
			// wait(700) releases this monitor, which lets tryChangeStation run during a pause;
			// setting waitEnded under the same lock means a change is either picked up by the loop
			// or refused, in which case configureStation starts a new thread.
			synchronized (this) {
				while (wait) {
					wait = false;
					v("entering play wait " + playedStation);
					try {
						wait(700);
					} catch (InterruptedException e) {
					}
					v("leaving play wait " + playedStation);
				}
				waitEnded = true;
			}
			// Runs outside the lock with whichever station was set last.
			antenna.play(playedStation);
		}
	}

}
