/*
 * Callback through which an asynchronous action reports that it completed or that it timed out.
 */
package com.quaritor.smartantenna.communication;

public interface AntennaAsynchronousActionListener {
	void onTimeout();
	void onComplete();
}
