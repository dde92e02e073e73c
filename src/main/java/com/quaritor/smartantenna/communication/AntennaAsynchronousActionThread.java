/*
 * Runs one action on its own thread, then waits on its own monitor until another thread calls
 * onActionEnded, the timeout passes, or interrupt is called, and then reports the outcome to a
 * listener. Because run holds the monitor while the action runs, an onActionEnded call from
 * another thread blocks until wait releases the monitor, so that wakeup is not lost. After an
 * interrupt the listener is not called at all.
 */
package com.quaritor.smartantenna.communication;

import android.util.Log;

public class AntennaAsynchronousActionThread extends Thread {
	private AntennaAsynchronousActionListener listener;
	private Runnable asyncAction;
	private TimeoutDuration timeout;
	private boolean interrupted;
	private String tag;
	
	public AntennaAsynchronousActionThread(String actionName, Runnable asyncAction, TimeoutDuration timeout, AntennaAsynchronousActionListener listener) {
		tag = "SmartAntenna_AsynchronousActionThread" + actionName;
		this.asyncAction = asyncAction;
		this.timeout = timeout;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		long startTime = 0;
		synchronized (this) {
			try {
				Log.i(tag, "Before run action");
				asyncAction.run();
				Log.i(tag, "After run action - wait");
				// The timeout counts the wait alone, not the action.
				startTime = System.currentTimeMillis();
				if (timeout == TimeoutDuration.None) {
					wait();
				} else {
					wait(timeout.getDurationMillis());
				}
				Log.i(tag, "After run action - wait ended");
			} catch (InterruptedException e) {
			}
		}
		
		if (!interrupted) {
			// None skips the time check, so its -1 is never used here. With Short, a wake after 30
			// s gives onComplete, and a wake after 100 s gives onTimeout.
			if (timeout == TimeoutDuration.None || System.currentTimeMillis() - startTime < timeout.getDurationMillis()) {
				listener.onComplete();
			} else {
				listener.onTimeout();
			}
		}
	}
	
	@Override
	public synchronized void interrupt() {
		interrupted = true;
		notifyAll();
	}
	
	public synchronized void onActionEnded() {
		notifyAll();
	}
}
