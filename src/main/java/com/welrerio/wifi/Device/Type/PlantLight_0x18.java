package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.BaseDeviceInfo;

/**
 * The plant light, type 0x18.
 */
public class PlantLight_0x18 extends BaseDeviceInfo {
    private static final int DEVICE_TYPE = 0x18;

    public PlantLight_0x18() {
        super(DEVICE_TYPE);
    }

    @Override
    public String getTypeName() {
        return "Plant Light";
    }

    /**
     * Colour without white, and colour.
     */
    @Override
    public int getTypeFlags() {
        return 0x1000000 | 0x10000000;
    }
}
