package com.welrerio.wifi.Device.types;

/**
 * A bulb with warm and cool white, controlled on the CCT, warm and cool tabs.
 */
public interface BulbDeviceType {
}
