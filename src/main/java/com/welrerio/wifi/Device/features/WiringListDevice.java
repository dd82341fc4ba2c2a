package com.welrerio.wifi.Device.features;

/**
 * A device that offers a list of wiring (colour order) choices in the wiring setting.
 */
public interface WiringListDevice {
}
