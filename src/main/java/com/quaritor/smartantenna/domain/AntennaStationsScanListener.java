/*
 * Scan progress callbacks: one per frequency scanned and one per station found.
 */
package com.quaritor.smartantenna.domain;

import com.quaritor.smartantenna.communication.AntennaAsynchronousActionListener;

public interface AntennaStationsScanListener extends AntennaAsynchronousActionListener{
    void onStationFound(Station station);
    void onFrequencyScanned(String freq);
}
