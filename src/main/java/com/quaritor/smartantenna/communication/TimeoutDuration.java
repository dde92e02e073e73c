/*
 * Wait limits for asynchronous antenna actions. Short is 100 seconds and Long is 20 minutes; None,
 * with its -1, marks a wait without limit.
 */
package com.quaritor.smartantenna.communication;

public enum TimeoutDuration {
	None(-1),
	Short(100 * 1000),
	Long(20 * 60 * 1000);
	
	private int durationMillis;
	private TimeoutDuration(int durationMillis) {
		this.durationMillis = durationMillis;
	}
	
	public int getDurationMillis() {
		return durationMillis;
	}
}
