/*
 * Keeps one Bluetooth serial link to a device and reports it to a Handler. connect cancels any
 * earlier threads and starts a ConnectThread. When that thread's blocking connect succeeds,
 * connected hands the socket to a ConnectedThread, which reads until the stream ends or fails. The
 * state and both thread fields are guarded by the client's monitor. A thread's end only changes
 * the state while that thread is still the current one, so a cancelled or overtaken thread never
 * does.
 */
package com.quaritor.smartantenna.communication;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth serial (RFCOMM, SPP) client. It connects on a thread of its own, then reads on another.
 * Each state change goes to the handler as MESSAGE_STATE_CHANGE with the BluetoothState ordinal in
 * arg1, and received bytes as MESSAGE_READ with a fresh buffer in obj and the count in arg1.
 */
public class BluetoothClient {
	private static final String TAG = "SmartAntenna_BluetoothClient";
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;

	private final Handler handler;
	/**
	 * Starts as NONE without a message; every later change goes through setState and is posted.
	 */
	private BluetoothState state = BluetoothState.NONE;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	public BluetoothClient(Context context, Handler handler) {
		this.handler = handler;
	}

	public synchronized BluetoothState getState() {
		return state;
	}

	private synchronized void setState(BluetoothState state) {
		Log.i(TAG, "Bluetooth state: " + this.state + " => " + state);
		this.state = state;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, state.ordinal(), -1).sendToTarget();
	}

	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		connectThread = new ConnectThread(device);
		connectThread.start();
		// Set after start, yet a fast failure still lands after it: ended is synchronized and
		// waits until this method releases the lock, so the handler sees CONNECTING before FAILED.
		setState(BluetoothState.CONNECTING);
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket) throws IOException {
		// A connect that stop or a newer connect has overtaken is dropped.
		if (from != connectThread) {
			socket.close();
			return;
		}
		// Cleared so that a later cancelThreads does not close the socket, which the connected
		// thread now owns.
		connectThread = null;
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();
		setState(BluetoothState.CONNECTED);
	}

	public synchronized void stop() {
		cancelThreads();
		setState(BluetoothState.NONE);
	}

	/**
	 * Called only with the lock held. Closing a socket is what ends each thread: the blocking
	 * connect or read then throws, and that thread's later ended call finds it is no longer
	 * current and changes nothing.
	 */
	private void cancelThreads() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	public void write(byte[] message) {
		ConnectedThread link;
		// The link is taken under the lock but written outside it, so a slow write does not hold
		// up state changes; if stop closes the socket meanwhile, the write fails and is only
		// logged.
		synchronized (this) {
			if (state != BluetoothState.CONNECTED)
				return;
			link = connectedThread;
		}
		link.write(message);
	}

	/** Ends the connecting or connected thread with the given state, unless it was cancelled. */
	private synchronized void ended(Thread thread, BluetoothState endState) {
		// Both fields are nulled, since at most one of them is set at a time.
		if (thread == connectThread || thread == connectedThread) {
			connectThread = null;
			connectedThread = null;
			setState(endState);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice device;
		private BluetoothSocket socket;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			try {
				socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
				socket.connect();
				// If this thread was overtaken, connected closes the socket and returns; an
				// IOException from that close lands in the catch, where ended does nothing because
				// this thread is no longer current.
				connected(this, socket);
			} catch (IOException e) {
				Log.w(TAG, "Connection failed: " + e.getMessage());
				closeQuietly(socket);
				ended(this, BluetoothState.FAILED);
			}
		}

		void cancel() {
			closeQuietly(socket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			try {
				InputStream input = socket.getInputStream();
				while (true) {
					// A fresh buffer for each read, since the message carries the array itself and
					// the handler may read it after the next read has begun.
					byte[] buffer = new byte[1024];
					int count = input.read(buffer);
					// A negative count means the remote end closed the stream; the loop then falls
					// through to the same close and DISCONNECTED as a read error.
					if (count < 0)
						break;
					handler.obtainMessage(MESSAGE_READ, count, -1, buffer).sendToTarget();
				}
			} catch (IOException e) {
				Log.w(TAG, "Link lost: " + e.getMessage());
			}
			closeQuietly(socket);
			ended(this, BluetoothState.DISCONNECTED);
		}

		void write(byte[] message) {
			try {
				OutputStream output = socket.getOutputStream();
				output.write(message);
				output.flush();
			} catch (IOException e) {
				Log.w(TAG, "Write failed: " + e.getMessage());
			}
		}

		void cancel() {
			closeQuietly(socket);
		}
	}

	private static void closeQuietly(BluetoothSocket socket) {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			Log.w(TAG, "Close failed: " + e.getMessage());
		}
	}
}
