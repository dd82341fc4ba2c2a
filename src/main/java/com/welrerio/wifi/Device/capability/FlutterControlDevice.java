package com.welrerio.wifi.Device.capability;

/**
 * A device whose control screen is a Flutter page rather than a native one.
 */
public interface FlutterControlDevice {
}
