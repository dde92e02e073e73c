/*
 * Static GUI helpers: a sleep that reports interruption, name-based resource lookup in this app's
 * package, dp-to-pixel scaling, display metrics, visibility switching and logging of a motion
 * event's action.
 */
package com.quaritor.smartantenna.gui.util;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class Helper {

	/**
	 * Returns false instead of throwing when interrupted; the interrupt flag is then cleared and
	 * not set again, so callers that care must check the result.
	 */
	public static boolean sleep( long millis ) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException e) {
			return false;
		}
	}

	public static boolean isEmulator() {
		return "sdk".equals( Build.PRODUCT );
	}
	
	public static int getResourceId(Resources resources, String group, String name) {
		// getIdentifier returns 0 when no resource with that name and type exists.
		return resources.getIdentifier(name, group, "com.quaritor.smartantenna");
	}

	public static int getDrawableResourceId(Resources resources, String imageName) {
		return getResourceId(resources, "drawable", imageName);
	}
	
	public static int dpiToPixels(int dpi, DisplayMetrics displayMetrics) {
		// Integer math scales by density over the 160 baseline and truncates: 10 at 240 gives
		// 2400/160 = 15, and at 213 gives 2130/160 = 13.
		return dpi*displayMetrics.densityDpi/DisplayMetrics.DENSITY_DEFAULT;
	}	

	public static DisplayMetrics getDisplayMetrix(Activity activity) {
	    DisplayMetrics metrics = new DisplayMetrics();
	    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    return metrics ;
	}
	
	public static void toggleVisibility( View view ) {
		// INVISIBLE and GONE both become VISIBLE; hiding uses GONE, which also frees the view's
		// layout space.
		view.setVisibility( view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE );
	}

	public static void setVisibility( View view, boolean visible ) {
	    view.setVisibility( visible ? View.VISIBLE : View.GONE );
	}


	public static void dumpMotionEvent(MotionEvent event) {

		int action = MotionEventCompat.getActionMasked(event);

	    switch(action) {

	    case MotionEvent.ACTION_DOWN:
	    	Log.i("Radio", "-- down");	
	    	break;

	    case MotionEvent.ACTION_MOVE:
	    	Log.i("Radio", "-- move");	
	    	break;

	    case MotionEvent.ACTION_CANCEL:
	    	Log.i("Radio", "-- cancel");	
	    	break;

	    case MotionEvent.ACTION_UP:
	    	Log.i("Radio", "-- up");	
	    	break;

	    case MotionEvent.ACTION_OUTSIDE:
	    	Log.i("Radio", "-- outside");	
	    	break;

	    default:
	    	// Actions not listed above are logged with their numeric code.
	    	Log.i("Radio", "-- default" + action);	
	    }
	}	


}
