package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.BaseDeviceInfo;

/**
 * The Christmas light, type 0x10, with its own modes and custom effects.
 */
public class ChristmasLight_0x10 extends BaseDeviceInfo {
    private static final int DEVICE_TYPE = 0x10;

    public ChristmasLight_0x10() {
        super(DEVICE_TYPE);
    }

    @Override
    public String getTypeName() {
        return "Christmas Light";
    }

    /**
     * Colour without white, and colour.
     */
    @Override
    public int getTypeFlags() {
        return 0x1000000 | 0x10000000;
    }
}
