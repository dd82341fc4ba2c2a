package com.welrerio.wifi.Device.types;

/**
 * A dimmable bulb controlled on the dimming tab.
 */
public interface RgbDeviceType {
}
