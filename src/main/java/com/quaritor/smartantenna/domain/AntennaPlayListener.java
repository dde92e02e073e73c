/*
 * Callbacks delivering signal strength with a level, the frequency, music style and music label.
 */
package com.quaritor.smartantenna.domain;

public interface AntennaPlayListener {
    void onSignalStrengthAvailable(SignalStrength minSignalStrength, int level);
    void onFrequencyAvailable(String freqLabel);
    void onMusicStyleAvailable(String musicStyleLabel);
    void onMusicLabelAvailable(String musicLabel);
}
