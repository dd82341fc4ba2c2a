package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Device.BaseDeviceInfo;

/**
 * A ceiling light with warm and cold white and a brightness of its own.
 */
public abstract class CeilingDeviceInfo extends BaseDeviceInfo {

    protected CeilingDeviceInfo(int deviceType) {
        super(deviceType);
    }
}
