package com.welrerio.wifi.Device.capability;

/**
 * A device that reports the layout of its beads (LEDs).
 */
public interface DeviceBeadsInfo {

    /**
     * True when the colour order of the beads can be calibrated.
     */
    boolean supportsColorCalibration();
}
