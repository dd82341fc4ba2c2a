package com.welrerio.wifi.Device.BaseType;

import com.welrerio.wifi.Device.BaseDeviceInfo;

/**
 * A light with a colour temperature and a brightness (CCT).
 */
public abstract class StandardCCTDeviceInfo extends BaseDeviceInfo {

    protected StandardCCTDeviceInfo(int deviceType) {
        super(deviceType);
    }
}
