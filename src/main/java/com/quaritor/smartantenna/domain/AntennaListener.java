/*
 * Adds nothing to the connection callbacks it inherits.
 */
package com.quaritor.smartantenna.domain;

public interface AntennaListener extends AntennaConnectionListener {
}
