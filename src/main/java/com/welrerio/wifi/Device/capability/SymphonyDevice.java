package com.welrerio.wifi.Device.capability;

/**
 * A newer symphony strip, with its own settings screen, extended commands and numbered modes.
 */
public interface SymphonyDevice {
}
