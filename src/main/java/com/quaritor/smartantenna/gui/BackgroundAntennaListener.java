/*
 * Listener that takes over the antenna once a connected screen is destroyed. It ignores
 * disconnects and timeouts, and on a connection it brings the radio list back from the stored
 * context.
 */
package com.quaritor.smartantenna.gui;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quaritor.smartantenna.domain.Antenna;
import com.quaritor.smartantenna.domain.AntennaListener;

public class BackgroundAntennaListener implements AntennaListener {

	private static final String TAG = "SmartAntenna_BackgroundAntennaListener";
	private Context context;

	public BackgroundAntennaListener(Context context) {
		this.context = context;
	}

	@Override
	public void onReconnectTimeout() {}

	@Override
	public void onDisconnected() {}

	@Override
	public void onConnected(Antenna source) {
		Log.i(TAG , "Restoring radio list since no other activity is launched.. ?");
		final Intent radioListIntent = new Intent(context, RadioListActivity.class);
		// The stored context may be an application context, as AbstractConnectedActivity passes,
		// which needs NEW_TASK to start an activity; REORDER_TO_FRONT reuses a live radio list
		// instead of adding another.
		radioListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(radioListIntent);

	}

}
