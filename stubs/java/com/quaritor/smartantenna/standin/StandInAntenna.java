/*
 * A daemon thread polls the app's socket every 5 ms and unescapes bytes into a frame up to each
 * END byte. It answers each frame by its first byte through reply, which escapes END and ESC and
 * writes the framed answer to the app's input. Integers go as four big-endian bytes, and texts as
 * UTF-8 with a closing zero byte. watchLink swaps in a fresh socket once the current one has
 * connected and then closed. dropLink nulls the app's stream so the loop idles until switchOn
 * makes a new socket, and switchOff ends the loop after its current pass.
 */
package com.quaritor.smartantenna.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the DAB antenna device (test scope), on Robolectric's Bluetooth shadows. It serves
 * the socket that the app connects to and answers the commands of the FIAMMFSAPI stand-in
 * (stubs/native/fiammfsapi.c describes the frames) from an ensemble file: one station a line,
 * key|short name|long name|available (yes or no)|frequency in kHz|SNR|PTY|DLS text, and '#'
 * comments. It takes the app's next connection when the app closes the link, and can drop the
 * link until it is switched on again.
 * Robolectric's pipes break when their writing thread ends, so one long-lived thread does all
 * its reading (only what is available) and writing.
 */
public class StandInAntenna {
	private static final int END = 0xC0, ESC = 0xDB, ESC_END = 0xDC, ESC_ESC = 0xDD;
	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static class Service {
		int key;
		String shortName, longName, pty, dls;
		boolean available;
		int frequency, snr;
	}

	private final BluetoothDevice device;
	private final List<Service> services = new ArrayList<>();
	private volatile PipedInputStream fromApp;
	private volatile PipedOutputStream toApp;
	private volatile boolean on;
	private BluetoothSocket socket;
	private boolean linked;
	private volatile int selectedKey = -1;
	private Thread worker;

	public StandInAntenna(BluetoothDevice device, File ensemble) throws IOException {
		this.device = device;
		for (String line : Files.readAllLines(ensemble.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] fields = line.split("\\|", -1);
			Service service = new Service();
			service.key = Integer.parseInt(fields[0].trim());
			service.shortName = fields[1];
			service.longName = fields[2];
			service.available = fields[3].trim().equals("yes");
			service.frequency = Integer.parseInt(fields[4].trim());
			service.snr = Integer.parseInt(fields[5].trim());
			service.pty = fields[6];
			service.dls = fields[7];
			services.add(service);
		}
	}

	/** The key of the station that the app selected last, -1 before any. */
	public int getSelectedKey() {
		return selectedKey;
	}

	/** Switches the antenna on, with no station selected, ready for the app's next connection. */
	public synchronized void switchOn() {
		selectedKey = -1;
		listen();
		on = true;
		if (worker == null) {
			worker = new Thread(this::serve, "StandInAntenna");
			worker.setDaemon(true);
			worker.start();
		}
	}

	private synchronized void listen() {
		// Robolectric hands out one socket at a time: a fresh one for the next connection.
		ShadowBluetoothDevice.reset();
		try {
			socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		ShadowBluetoothSocket shadow = shadowOf(socket);
		fromApp = shadow.getOutputStreamSink();
		toApp = shadow.getInputStreamFeeder();
		linked = false;
	}

	/** Drops the link, and takes no other until switched on again. */
	public synchronized void dropLink() {
		try {
			toApp.close();
		} catch (IOException ignored) {
		}
		fromApp = null;
		socket = null;
	}

	public synchronized void switchOff() {
		dropLink();
		on = false;
		worker = null;
	}

	/** Once the app closes the link, the antenna waits for its next connection. */
	private synchronized void watchLink() {
		if (socket == null)
			return;
		if (socket.isConnected())
			linked = true;
		else if (linked)
			listen();
	}

	private void serve() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean escaped = false;
		while (on) {
			try {
				watchLink();
				PipedInputStream input = fromApp;
				int available = input == null ? 0 : input.available();
				if (available == 0) {
					Thread.sleep(5);
					continue;
				}
				byte[] bytes = new byte[available];
				int count = input.read(bytes);
				for (int i = 0; i < count; i++) {
					int b = bytes[i] & 0xFF;
					if (b == END) {
						if (frame.size() > 0)
							answer(frame.toByteArray());
						frame.reset();
					} else if (b == ESC) {
						escaped = true;
					} else {
						frame.write(escaped ? (b == ESC_END ? END : ESC) : b);
						escaped = false;
					}
				}
			} catch (IOException | InterruptedException e) {
				frame.reset();
			}
		}
	}

	private void answer(byte[] command) throws IOException {
		switch (command[0]) {
			case 0x04:
				reply(0x84, integer(0));
				break;
			case 0x05: {
				Set<Integer> frequencies = new LinkedHashSet<>();
				for (Service service : services)
					frequencies.add(service.frequency);
				String last = "";
				for (int frequency : frequencies) {
					last = String.format("%d.%03d MHz", frequency / 1000, frequency % 1000);
					reply(0x85, text(last));
				}
				reply(0x86, text(last));
				break;
			}
			case 0x06:
				for (int i = 0; i < services.size(); i++) {
					Service service = services.get(i);
					String name = (service.available ? "" : "?") + service.shortName;
					reply(0x87, integer(service.key), integer(i), integer(services.size()), text(name), text(service.longName));
				}
				reply(0x88, integer(0));
				break;
			case 0x09:
				selectedKey = readInt(command, 1);
				break;
			case 0x0A:
				if (selected() != null)
					reply(0x8A, integer(selected().snr));
				break;
			case 0x0B:
				if (selected() != null)
					reply(0x8B, text(selected().pty));
				break;
			case 0x0C:
				if (selected() != null)
					reply(0x8C, new byte[] {0}, text(selected().dls));
				break;
			case 0x0D:
				for (Service service : services)
					if (service.key == readInt(command, 1))
						reply(0x8D, integer(service.frequency));
				break;
			default:
				// Power, volume, resume, stop and stop DLS need no answer.
		}
	}

	private Service selected() {
		for (Service service : services)
			if (service.key == selectedKey)
				return service;
		return null;
	}

	private void reply(int code, byte[]... parts) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(END);
		frame.write(code);
		for (byte[] part : parts) {
			for (byte b : part) {
				int value = b & 0xFF;
				if (value == END || value == ESC) {
					frame.write(ESC);
					frame.write(value == END ? ESC_END : ESC_ESC);
				} else {
					frame.write(value);
				}
			}
		}
		frame.write(END);
		PipedOutputStream output = toApp;
		output.write(frame.toByteArray());
		output.flush();
	}

	private static byte[] integer(int value) {
		return new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
	}

	private static byte[] text(String value) {
		byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
		byte[] ended = new byte[utf8.length + 1];
		System.arraycopy(utf8, 0, ended, 0, utf8.length);
		return ended;
	}

	private static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8)
				| (data[offset + 3] & 0xFF);
	}
}
