/*
 * Wraps a Bluetooth client for one device and turns the client's handler messages into connection
 * states, listener callbacks and bytes handed to a data receiver. connect() marks the state
 * CONNECTING and asks the client to connect, and the client's state changes and reads then arrive
 * on the handler. On CONNECTED the receiver starts data handling and the listener is told. On
 * DISCONNECTED or FAILED a reconnect is scheduled one second later, until five minutes have passed
 * since the first failure, after which the listener gets a timeout. close() cancels the timer,
 * stops the client and pins the state at CLOSED for good.
 */
package com.quaritor.smartantenna.domain;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quaritor.smartantenna.communication.BluetoothClient;
import com.quaritor.smartantenna.communication.BluetoothState;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("HandlerLeak")
public class AntennaConnection {
    private static final String TAG = "SmartAntenna_AntennaConnection";
    /**
     * Five minutes, 300,000 ms, counted from the first failure after the last successful connect.
     */
    private static final long RECONNECT_TIMEOUT_MS = 5 * 60 * 1000;
    private final BluetoothClient bluetoothClient;
    private final BluetoothDevice device;
    private final AntennaConnectionListener listener;
    private final AntennaDataReceiver dataReceiver;
    private ConnectionState state;
    private final Timer reconnectTimer = new Timer();
    private TimerTask reconnectTask;
    /**
     * Null while no retry window is open; it is set on the first failure and cleared on connect or
     * timeout.
     */
    private Long reconnectStartTime;


    public enum ConnectionState {
        NOT_CONNECTED, CONNECTING, CONNECTED, DISCONNECTED, CLOSED
    }

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs
     * this object.
     */
    private final Handler bluetoothMessagesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Bluetooth state changed, new state ordinal in arg1
                case BluetoothClient.MESSAGE_STATE_CHANGE:
                    int stateValue = msg.arg1;
                    // arg1 is used as an index into BluetoothState.values(), so the sender's
                    // ordinals must match this enum's order.
                    BluetoothState newState = BluetoothState.values()[stateValue];
                    // Data handling starts before onStateChanged runs, unless this connection is
                    // already closed.
                    if (newState == BluetoothState.CONNECTED && !isClosed()) dataReceiver.startDataHandling();
                    onStateChanged(newState);
                    break;
                // Data received, bytes in obj and length in arg1
                case BluetoothClient.MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    int data_length = msg.arg1;
                    for (int x = 0; x < data_length; x++) {
                        // Each byte is passed on as an unsigned value, 0 to 255, not as a signed
                        // Java byte.
                        int raw = UByte(readBuf[x]);
                        dataReceiver.fillBuffer(raw);
                    }
                    break;
            }
        }

        private int UByte(byte b) {
            int value = b;
            // Negative bytes map into 128..255: -1 gives (-1 & 0x7F) + 128 = 127 + 128 = 255, and
            // -128 gives 0 + 128 = 128.
            return value < 0 ? (value & 0x7F) + 128 : value;
        }
    };

    public AntennaConnection(Context context, BluetoothDevice device,
                             AntennaConnectionListener listener, AntennaDataReceiver dataReceiver) {
        this.device = device;
        this.listener = listener;
        this.dataReceiver = dataReceiver;
        state = ConnectionState.NOT_CONNECTED;
        bluetoothClient = new BluetoothClient(context, bluetoothMessagesHandler);
    }

    public void connect() {
        setState(ConnectionState.CONNECTING);
        bluetoothClient.connect(device);
    }

    public void write(byte[] message) {
        // Writes are silently dropped while the client is not connected or when the message is
        // empty.
        if (bluetoothClient.getState() == BluetoothState.CONNECTED && message.length > 0)
            bluetoothClient.write(message);
    }

    public String getMacAddress() {
        return device.getAddress();
    }

    public void close() {
        // No retry may reopen the link once closed.
        reconnectTimer.cancel();
        bluetoothClient.stop();
        setState(ConnectionState.CLOSED);
    }

    private synchronized void setState(ConnectionState state) {
        // CLOSED is terminal, so later calls from a handler message or a pending retry cannot
        // change it.
        if (this.state != ConnectionState.CLOSED) this.state = state;
    }

    private void onStateChanged(BluetoothState newState) {
        if (isClosed()) return;

        switch (newState) {
            case CONNECTED:
                try {
                    // Pauses 100 ms on the handler's thread before reporting the connection, so
                    // other queued messages wait too.
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                Log.i(TAG, "Bluetooth connected");
                setState(ConnectionState.CONNECTED);
                reconnectStartTime = null;
                cancelReconnect();
                // The listener always receives null here, not an Antenna.
                listener.onConnected(null);
                break;
            case DISCONNECTED:
            case FAILED:
                handleNotConnected(newState);
                break;
        }
    }

    private synchronized void handleNotConnected(BluetoothState newState) {
        // The state reads CONNECTING even while waiting for a retry, and becomes DISCONNECTED only
        // on timeout.
        setState(ConnectionState.CONNECTING);
        if (reconnectStartTime == null) reconnectStartTime = System.currentTimeMillis();
        listener.onDisconnected();
        cancelReconnect();
        // For example, a first failure at t=0 gives triedSince=0 and a retry in 1 s, while a
        // failure at 301,000 ms exceeds 300,000 and ends retrying.
        final long triedSince = System.currentTimeMillis() - reconnectStartTime;
        if (triedSince > RECONNECT_TIMEOUT_MS) {
            Log.i(TAG, "Reconnect timed out after " + RECONNECT_TIMEOUT_MS + "ms");
            setState(ConnectionState.DISCONNECTED);
            // The next connect opens a fresh 5-minute window.
            reconnectStartTime = null;
            listener.onReconnectTimeout();
        } else {
            reconnectTask = new TimerTask() {
                @Override
                public void run() {
                    Log.i(TAG, "Trying reconnect after " + triedSince + "ms - timeout at "
                            + RECONNECT_TIMEOUT_MS + "ms");
                    // Runs on the Timer's thread, not the handler's thread. Stopping first
                    // discards the previous attempt before connect() starts a new one.
                    bluetoothClient.stop();
                    connect();
                }
            };
            // Each failure schedules exactly one retry, since any earlier task was cancelled just
            // above.
            reconnectTimer.schedule(reconnectTask, 1000);
        }
    }

    private synchronized void cancelReconnect() {
        if (reconnectTask != null) {
            reconnectTask.cancel();
            // purge() drops cancelled tasks from the timer's queue.
            reconnectTimer.purge();
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public boolean isClosed() {
        return getState() == ConnectionState.CLOSED;
    }

}
