package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.symphony.SymphonyDeviceInfo;

/**
 * The mini symphony controller of type 0xA9.
 */
public class Ctrl_Mini_RGB_Symphony_new_0xA9 extends SymphonyDeviceInfo {
    private static final int DEVICE_TYPE = 0xA9;

    public Ctrl_Mini_RGB_Symphony_new_0xA9() {
        super(DEVICE_TYPE);
    }

    /**
     * True for a device of type 0xA9.
     */
    public static boolean isMatch(BaseDeviceInfo device) {
        return device.getDeviceType() == DEVICE_TYPE;
    }

    @Override
    public String getTypeName() {
        return "Mini RGB Symphony 0xA9";
    }
}
