/*
 * Signal levels declared in rising order, from none to high.
 */
package com.quaritor.smartantenna.domain;

public enum SignalStrength {
    NONE, LOW, MEDIUM, HIGH
}
