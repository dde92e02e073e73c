/*
 * Drives one Bluetooth antenna through a native radio library. The public methods call native
 * functions, and the native code calls back into the private @UsedByNativeCode methods, both to
 * send bytes over the connection and to report results. Long-running steps (initialization,
 * station scan, station listing) each run on an AntennaAsynchronousActionThread whose wait is
 * ended by a native callback. A State field moves IDLE → INITIALIZING → READY ⇄ PLAYING_MUSIC →
 * CLOSED. While playing, a 2 s timer polls radio info, and the replies reach the play listener
 * through setDlsText, setFreqText, setsnr and setPtyText.
 */
package com.quaritor.smartantenna.domain;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.quaritor.smartantenna.communication.AntennaAsynchronousActionListener;
import com.quaritor.smartantenna.communication.AntennaAsynchronousActionThread;
import com.quaritor.smartantenna.communication.TimeoutDuration;
import com.quaritor.smartantenna.nativeapi.UsedByNativeCode;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class Antenna implements AntennaDataReceiver, AntennaConnectionListener {
	private static final String TAG = "SmartAntenna_Antenna";

	private static final int MESSAGE_SCAN_COMPLETED = 0;
	private static final int MESSAGE_FREQ_UPDATE = 1;
	
	private static Antenna current;
	
	private AntennaAsynchronousActionThread initializationThread;
    protected AntennaListener listener;
    private State state;
    private boolean wasScanInterrupted;
    private boolean isScanRunning;
    private AntennaStationsScanListener scanListener;
    private AntennaAsynchronousActionThread scanThread;
    private AntennaConnection connection;
    private Timer dataReadTimer;
    private Timer radioInfosGrabTimer;
    private String playedStationLabel;
    private String playedStationFrequency;
    private String playedStationMusicStyle;
    private SignalStrength playedStationSignalStrength;
    private Station playedStation;
    private AntennaPlayListener playListener;
    private final AppSettings settings;
    /**
     * Last raw SNR seen. setsnr uses it to skip unchanged readings, and setPlayedStation resets it
     * to 0 when the station changes.
     */
    public int debugSnr;
    
    public static enum State {
    	IDLE,
    	INITIALIZING,
    	READY,
    	PLAYING_MUSIC,
    	CLOSED
    }
    
    /**
     * Instances come only from setCurrent or DebugAntenna. This object is passed to the connection
     * both as its data receiver and as its connection listener.
     */
    private Antenna(Context context, BluetoothDevice device) {
    	this.settings = AppSettings.instance(context);
    	connection = new AntennaConnection(context, device, this, this);
    	setState(State.IDLE);
    }
    
    private void setState(State state) {
    	Log.i(TAG, "Antenna state : " + this.state + " => " + state);
    	this.state = state;
    }
    
    /**
     * Returns null unless setCurrent has run or the no-antenna debug setting is on.
     */
    public static Antenna getCurrent(Context context) {
    	if (current == null && AppSettings.instance(context).isDebugWithNoAntenna()) {
    		// Its close still stops the radio through the library.
    		System.loadLibrary("FIAMMFSAPI");
    		current = new DebugAntenna();
    	}

    	return current;
    }
    
    /**
     * Loads the native library before any native method can be called, then replaces whatever
     * instance current held.
     */
    public static Antenna setCurrent(Context context, BluetoothDevice device) {
    	Log.i(TAG, "Load library FIAMMFSAPI");
		System.loadLibrary("FIAMMFSAPI");
		Log.i(TAG, "Create antenna: " + device.getAddress());
		current = new Antenna(context, device);
		return current;
    }
    
    public synchronized void setListener(AntennaListener listener) {
    	this.listener = listener;
    }
    
    public synchronized void removeListener(AntennaListener listener) {
    	if (this.listener == listener)
    		this.listener = null;
    }
    
    /**
     * newListener is installed only if the slot is empty afterwards. If a third listener C is set
     * instead of existingListener, C stays and newListener is dropped.
     */
    public synchronized void replaceListener(AntennaListener existingListener, AntennaListener newListener) {
    	removeListener(existingListener);
    	if (this.listener == null)
    		this.listener = newListener;
    }
    
    /**
     * The outcome arrives later through onConnected, onDisconnected or onReconnectTimeout.
     */
    public void connect() {
    	Log.i(TAG, "Connecting...");
		this.setState(State.INITIALIZING);
		this.connection.connect();
    }
    
	@Override
	public void onDisconnected() {
		if (isScanRunning())
			interruptScan();

		if (listener != null)
			listener.onDisconnected();
	}

	@Override
	public void onReconnectTimeout() {
		if (listener != null)
			listener.onReconnectTimeout();
		
	}

	/**
	 * Called by connection instance when connection started
	 */
	@Override
	public void onConnected(Antenna antenna) {
		Log.i(TAG, "Connected, restoring antenna state: " + state);
		// restore last state
		if (isNotInitialized() || this.state == State.INITIALIZING) {
			// This thread never calls onTimeout, because initialization waits with
			// TimeoutDuration.None.
			initialize(new AntennaAsynchronousActionListener() {
				@Override
				public void onTimeout() {
				}
				
				@Override
				public void onComplete() {
					Log.i(TAG, "Initialization complete");
					fireOnConnected();
				}
			});
		}
		else {
			if (state == State.PLAYING_MUSIC) {
				// Play is sent twice, now and again 1500 ms later, each time after flushing
				// pending info responses; the replay is skipped once playing has stopped.
				flushInfosResponseHandler();
				play(playedStation);
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(1500);
							flushInfosResponseHandler();
							// Locks the antenna like play and stopPlaying do, so the replay cannot
							// run while a stop is clearing playedStation.
							synchronized (Antenna.this) {
								if (playedStation != null)
									play(playedStation);
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					};
				}.start();
			}
			fireOnConnected();
		}
	}
	
	protected void fireOnConnected() {
		if (listener != null)
			listener.onConnected(this);
	}
	
	/**
	 * The thread blocks after these native steps until releaseRadioStart wakes it. It then calls
	 * onComplete, with the state already READY.
	 */
	private void initialize(AntennaAsynchronousActionListener listener) {
		Log.i(TAG, "Initializing antenna");
		this.initializationThread = new AntennaAsynchronousActionThread("AntennaInitialization", new Runnable() {
    		public void run() {
    			initSystem();
    			RadioPOn();
    			setVolume(settings.getVolume());
    			initRadio();
    		}
		}, TimeoutDuration.None, listener);
		initializationThread.start();
	}
	
    // called from the jni
    @UsedByNativeCode
    private void releaseRadioStart(int status) {
    	Log.i(TAG, "releaseRadioStart - closed = " + isClosed());
        // Acts only while INITIALIZING, so a release arriving in any other state changes nothing.
        // The state becomes READY before the waiting thread is woken.
        if (isInitializing()) {
        	Log.i(TAG, "Initialization end");
        	setState(State.READY);
    		this.initializationThread.onActionEnded();
    		this.initializationThread = null;
        }
    }
	
	public AntennaConnection.ConnectionState getConnectionState() {
		return connection.getState();
	}
	
	public State getState() {
		return state;
	}
	
	public boolean isInitializing() {
		return getState() == State.INITIALIZING;
	}
	
	public boolean isReady() {
		// Both READY and PLAYING_MUSIC count as ready.
		return getState() == State.READY || state == State.PLAYING_MUSIC;
	}
	
	public boolean isScanRunning() {
		return isScanRunning;
	}
	
	public boolean wasScanInterrupted() {
		return wasScanInterrupted;
	}
	
	/**
	 * The listener is replaced even while a scan runs, so a second call sends further progress to
	 * the new listener without restarting the scan. The first phase waits up to 20 minutes for
	 * native message 0, and its completion starts the listing phase in getStationsList.
	 */
	public void scanStations(AntennaStationsScanListener listener) {
		Log.i(TAG, "Scanning stations");
		resumeRadio();
		this.scanListener = listener;
		if (!this.isScanRunning) {
			quitPlayMode(false);
			wasScanInterrupted = false;
			isScanRunning = true;
	    	scanThread = new AntennaAsynchronousActionThread("StationsScan", new Runnable() {
				@Override
				public void run() {
					DabScan(settings.getScanArea());
					
				}
			}, TimeoutDuration.Long, new AntennaAsynchronousActionListener() {
				@Override
				public void onTimeout() {
					onScanTimeout();
				}
				
				@Override
				public void onComplete() {
					getStationsList();
				}
			});
	    	scanThread.start();
		}
	}
	
	@UsedByNativeCode
	private void scanProgressDialogHandler(int messageId, String freqValue) {
		// Id 0 ends the scan phase and id 1 reports progress; other ids are ignored, and so are
		// both once an interrupted scan has let go of its thread and listener.
		AntennaAsynchronousActionThread thread = scanThread;
		AntennaStationsScanListener listener = scanListener;
		switch (messageId) {
			case MESSAGE_SCAN_COMPLETED:
				Log.i(TAG, "Scan complete with frequency: " + freqValue);
				if (thread != null)
					thread.onActionEnded();
				break;
			case MESSAGE_FREQ_UPDATE:
				Log.i(TAG, "Scanning frequency: " + freqValue);
				if (listener != null)
					listener.onFrequencyScanned(freqValue);
				break;
	    }
	}
	
	/**
	 * Second scan phase. Stations arrive through onStationFound, and releaseScrollListState ends
	 * the 100 s wait.
	 */
	private void getStationsList() {
		Log.i(TAG, "Getting stations list");
    	scanThread = new AntennaAsynchronousActionThread("StationsListing", new Runnable() {
			@Override
			public void run() {
				serviceList(0xff);
			}
		}, TimeoutDuration.Short, new AntennaAsynchronousActionListener() {
			@Override
			public void onTimeout() {
				onScanTimeout();
			}
			
			@Override
			public void onComplete() {
				// isScanRunning is cleared before the listener is told, so the listener sees the
				// scan as finished.
				isScanRunning = false;
				scanListener.onComplete();
				scanThread = null;
				scanListener = null;
			}
		});
    	scanThread.start();
	}

	/**
	 * The listener is captured before interruptScan clears it. wasScanInterrupted is then reset,
	 * so it stays true only after an interruption through onDisconnected, not after a timeout.
	 */
	private void onScanTimeout() {
		AntennaStationsScanListener listener = scanListener;
		interruptScan();
		wasScanInterrupted = false;
		if (listener != null)
			listener.onTimeout();
	}
	
	@UsedByNativeCode
	private int onStationFound(int id, int indice, int total, String name, String longStationName) {
		// A leading "?" marks an unavailable station and is stripped from the name.
		boolean available = !name.startsWith("?");
		Log.i(TAG, "Station found: key: " + id + " shortName: " + name + " longName: " + longStationName + " available: " + available);
		if (!available) {
			name = name.substring(1, name.length());
		}
		// Keeps ASCII letters and digits only, lowercased, and prefixes "a" when the result starts
		// with a digit. For example, "?1 Live" becomes unavailable with the name "a1live".
		name = name.replaceAll("[^a-zA-Z0-9]", "").toLowerCase(Locale.getDefault());
		if (!name.isEmpty() && Character.isDigit(name.charAt(0))) {
			name = 'a' + name;
		}
		Station foundStation = new Station(id, name, longStationName, available);
		// None is told once an interrupted scan has let go of its listener.
		AntennaStationsScanListener listener = scanListener;
		if (listener != null)
			listener.onStationFound(foundStation);
		// The native code always receives 1.
		return 1;
	}
	
    @UsedByNativeCode
    private void releaseScrollListState(int status) {
    	Log.i(TAG, "Get scanned list - end");
    	// Wakes the listing thread, unless an interrupted scan let go of it; the status value is
    	// not used.
    	AntennaAsynchronousActionThread thread = scanThread;
    	if (thread != null)
    		thread.onActionEnded();
    }
	
	/**
	 * Callers check isScanRunning first, since this expects a scan thread. The thread's interrupt
	 * wakes its wait without calling either listener method.
	 */
	private void interruptScan() {
		Log.i(TAG, "Interrupt scan");
		wasScanInterrupted = true;
		scanThread.interrupt();
		isScanRunning = false;
		scanThread = null;
		scanListener = null;
	}
	
	public synchronized void setPlayListener(AntennaPlayListener playListener) {
		this.playListener = playListener;
	}
	
	public synchronized void removePlayListener(AntennaPlayListener playListener) {
		if (this.playListener == playListener)
    		this.playListener = null;
    }
	
	/**
	 * quitPlayMode(false) stops the info timer and clears the old station's data without stopping
	 * the stream. The new station is then selected and polled, and the state is set last.
	 */
	public synchronized void play(Station station) {
		resumeRadio();
		quitPlayMode(false);
		Log.i(TAG, "Play station: " + station);
		setPlayedStation(station);
		setSelectedStation(station.getKey());
    	startRadioInfosTimer();
    	resumeRadio();
    	setState(State.PLAYING_MUSIC);
	}
	
	private void setPlayedStation(Station station) {
		// The cached label, frequency, style and signal are reset when the station changes or is
		// cleared, and are kept when the same station is set again (by Station.equals).
		if (this.playedStation == null || station == null || !station.equals(playedStation)) {
			playedStationLabel = "";
			playedStationFrequency = "";
			playedStationMusicStyle = "";
			playedStationSignalStrength = SignalStrength.NONE;
			debugSnr = 0;
		}
		this.playedStation = station;
	}
	
    @UsedByNativeCode
    private void setDlsText(byte[] text, byte charset) {
    	Log.i(TAG, "setDlsText: " + new String(text) + " charset=" + charset);
   		String newLabel = new String(text);
    	if (this.playedStationLabel == null || newLabel == null || !this.playedStationLabel.equals(newLabel)) {
    		playedStationLabel = newLabel;
       		if (playListener != null) {
       			playListener.onMusicLabelAvailable(playedStationLabel);
    		}
    	}
    }
    
    @UsedByNativeCode
    private void setFreqText(int freq) {
        // The first three digits give the MHz part. For example, 227360 gives "227.360MHz", and
        // 1452960 (seven digits) gives "145.2960MHz". A frequency of zero or below yields an empty
        // label.
        String freqLabel = "";
        if(freq > 0) {
            // decimal part end depends on the number of digits
            int decimalPointPosition = 6;
            if(freq >= 1000000) {
            	decimalPointPosition = 7;
            }

            String str = "" + freq;
            freqLabel = str.substring(0, 3) + "." + str.substring(3, decimalPointPosition) + "MHz";
        }
        
    	playedStationFrequency = freqLabel;
    	if (playListener != null)
    		playListener.onFrequencyAvailable(playedStationFrequency);
    }
    
    @UsedByNativeCode
    private void setsnr(int snr) {
		// Unchanged raw values are ignored, including 0 right after a station change, since
		// debugSnr is reset to 0 then.
		if (debugSnr != snr) {
			SignalStrength newSignalStrength = SignalStrength.NONE;
			  
			// Above 170 is HIGH, 86 to 170 is MEDIUM, and anything lower is LOW. For example, 120
			// gives MEDIUM.
			if (snr > 170) {
				newSignalStrength = SignalStrength.HIGH;
			}
			else
			if (snr > 85) {
				newSignalStrength = SignalStrength.MEDIUM;
			}
			else {
				newSignalStrength = SignalStrength.LOW;
			}
			
			this.playedStationSignalStrength = newSignalStrength;
			this.debugSnr = snr;
			if (playListener != null) {
				playListener.onSignalStrengthAvailable(this.playedStationSignalStrength, this.debugSnr);
			}
		}
	}
    
    @UsedByNativeCode
    private void setPtyText(String str) {
    	playedStationMusicStyle = str;
    	if (playListener != null)
    		playListener.onMusicStyleAvailable(playedStationMusicStyle);
    }
	
	public synchronized void stopPlaying() {
		quitPlayMode(true);
	}
	
	/**
	 * Does nothing unless PLAYING_MUSIC. stopStream is true only from stopPlaying; play and
	 * scanStations pass false because they go on to use the radio themselves.
	 */
	private void quitPlayMode(boolean stopStream) {
		if (!isPlayingMusic()) {
			Log.i(TAG, "Stop requested while not playing - discarding");
		}
		else {
			Log.i(TAG, "Stop station: " + playedStation);
	    	setState(State.READY);
	    	if (stopStream)
	    		stopRadio();
	    	if (radioInfosGrabTimer != null) {
	    		radioInfosGrabTimer.cancel();
	    		radioInfosGrabTimer.purge();
	    	}
	    	stopDls();
	    	setPlayedStation(null);
		}
	}

	// called from the jni
    @UsedByNativeCode
	private void sendMessage(byte[] message) {
		connection.write(message);
	}
	
    @Override
    public void startDataHandling() {
    	if (dataReadTimer == null) {
    		Log.d(TAG, "startDataTreatmentTimer");
    		dataReadTimer = new Timer(); 
    		// every 50ms process received data
    		dataReadTimer.schedule(new TimerTask() { 
    			@Override
    			public void run() {
    				slipReceiverTask();
    			}
    		}, 0, 50);
    	}
    }

    private void startRadioInfosTimer() {
    	Log.d(TAG, "startRadioInfoTimer");
    	// Cancels any earlier poll timer, so only one polls at a time.
    	if (radioInfosGrabTimer != null) {
			radioInfosGrabTimer.cancel();
			radioInfosGrabTimer.purge();
		}
		radioInfosGrabTimer = new Timer();
		
		// every 2000ms query for radio informations 
		radioInfosGrabTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Runs on the timer thread; once quitPlayMode clears the station, pending ticks do
				// nothing. The station is read once, as quitPlayMode may clear it meanwhile.
				Station station = playedStation;
				if (station != null) {
					Log.i(TAG, "query radio infos");
					startsnr();
					startPty();
					startDls();
					startFreqSearch(station.getKey());
				}
			}
		}, 0, 2000);
    }
    
	
	public synchronized void close() {
		// If the antenna was playing, quitPlayMode leaves it READY, so stopRadio runs once either
		// way. The connection is closed last.
		quitPlayMode(false);
		if (isReady())
			stopRadio();
		setState(State.CLOSED);
		if (dataReadTimer != null) {
			dataReadTimer.cancel();
			dataReadTimer.purge();
		}
		connection.close();
	}
	
	public boolean isClosed() {
		return getState() == State.CLOSED;
	}
	
	public boolean isPlayingMusic() {
		return getState() == State.PLAYING_MUSIC;
	}

	public Station getPlayedStation() {
		return playedStation;
	}
	
	public String getPlayedStationLabel() {
		return playedStationLabel;
	}
	
	public String getPlayedStationFrequency() {
		return playedStationFrequency;
	}
	
	public String getPlayedStationMusicStyle() {
		return playedStationMusicStyle;
	}
	
	public SignalStrength getPlayedStationSignalStrength() {
		return playedStationSignalStrength;
	}
	
	/**
	 * Both IDLE and CLOSED make onConnected run initialization.
	 */
	public boolean isNotInitialized() {
		return state == State.IDLE || state == State.CLOSED;
	}
	
	public String getMacAddress() {
		return connection.getMacAddress();
	}
	
	@Override
	public String toString() {
		// The identity hash tells apart instances that share a MAC address.
		return "antenna-"+ System.identityHashCode(this) + "-" + getMacAddress();
	}
	
	/**
	 * Works without hardware. It has a null context and device, connect reports the connection at
	 * once, getState always returns READY, and play does nothing.
	 */
	private static class DebugAntenna extends Antenna {
		public DebugAntenna() {
			super(null, null);
		}
		
		@Override
		public synchronized void play(Station station) {
		
		}
		
		@Override
		public void connect() {
			fireOnConnected();
		}
		
		@Override
		public State getState() {
			return State.READY;
		}
		
		@Override
		public void scanStations(AntennaStationsScanListener listener) {
			// Reports twelve fixed stations on the calling thread, then completes at once.
			listener.onStationFound(new Station(0x1, "acme c1", "acme custom 1", true));
			listener.onStationFound(new Station(0x2, "acme c2", "acme custom 2", true));
			listener.onStationFound(new Station(0x3, "acme c3", "acme custom 3", true));
			listener.onStationFound(new Station(0x4, "acme c4", "acme custom 4", true));
			listener.onStationFound(new Station(0xb, "acme 1c1", "acme custom 11", true));
			listener.onStationFound(new Station(0xc, "acme 1c2", "acme custom 12", true));
			listener.onStationFound(new Station(0xd, "acme 1c3", "acme custom 13", true));
			listener.onStationFound(new Station(0xe, "acme 1c4", "acme custom 14", true));
			listener.onStationFound(new Station(0x15, "acme 2c1", "acme custom 21", true));
			listener.onStationFound(new Station(0x16, "acme 2c2", "acme custom 22", true));
			listener.onStationFound(new Station(0x17, "acme 2c3", "acme custom 23", true));
			listener.onStationFound(new Station(0x18, "acme 2c4", "acme custom 24", true));
			listener.onComplete();
		}
	}
	
	//--- native methods ---//
	@Override
	public native void fillBuffer(int length);
	/**
	 * Native functions, bound through the library loaded in getCurrent and setCurrent.
	 */
	private native void reset();
	
	private native int DabScan(int area);
	
	private native void initSystem();
	
	private native void RadioPOn();
	
	private native void initRadio();

    private native void serviceList(int item);
    
    private native String getSelectedStationName(int index);
    
    private native int getScrollFinished();
    
    private native void setScrollFinished(int ok);
    
	private native void resumeRadio();
	
	private native char stopRadio();    
	
	private native void setVolume(int vol);
	
	private native void setSelectedStation(int index);
	
	private native void clearDls();
	
    private native void flushInfosResponseHandler();
	
    // launch radio infos grabbing
	private native void startsnr();
	private native void startPty();
	private native void startDls();
	private native void startFreqSearch(int index);
	
	private native void slipReceiverTask();
	
	private native void stopDls();
	
	private native void startEnsName(int index);
	private native void startMscError();
}
