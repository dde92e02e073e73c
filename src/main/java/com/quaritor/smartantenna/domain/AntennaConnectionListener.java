/*
 * Callbacks for a connection opening, for each drop or failure, and for retries giving up.
 */
package com.quaritor.smartantenna.domain;

public interface AntennaConnectionListener {
    void onConnected(Antenna antenna);
    void onDisconnected();
    void onReconnectTimeout();
}
