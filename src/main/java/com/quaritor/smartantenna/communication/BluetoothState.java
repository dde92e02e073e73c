package com.quaritor.smartantenna.communication;

/**
 * Bluetooth link phases, from no link through connecting to connected, lost or failed.
 */
public enum BluetoothState {
	NONE,
    CONNECTING, // now initiating an outgoing connection
    CONNECTED,  // now connected to a remote device
    DISCONNECTED, // disconnected from a remote device
    FAILED // connection attempts failed
}
