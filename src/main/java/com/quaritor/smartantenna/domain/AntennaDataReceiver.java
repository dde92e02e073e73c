/*
 * Receives each read byte as 0–255, after startDataHandling runs on connect.
 */
package com.quaritor.smartantenna.domain;

public interface AntennaDataReceiver {
    void startDataHandling();
    void fillBuffer(int value);

}
