package com.welrerio.wifi.Device.capability;

/**
 * A strip whose LED count and bead count are set from the app.
 */
public interface DeviceCalibrationInfo {

    /**
     * 0 while the count was never set.
     */
    int getLedCount();

    void setLedCount(int ledCount);

    void setBeadsCount(int beadsCount);
}
