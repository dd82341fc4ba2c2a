package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.BaseDeviceInfo;

/**
 * The mini RGB controller with a microphone, type 0x08.
 */
public class Ctrl_Mini_RGB_Mic_0x08 extends BaseDeviceInfo {
    private static final int DEVICE_TYPE = 0x08;

    public Ctrl_Mini_RGB_Mic_0x08() {
        super(DEVICE_TYPE);
    }

    @Override
    public String getTypeName() {
        return "Mini RGB Mic";
    }

    /**
     * Colour without white, and colour.
     */
    @Override
    public int getTypeFlags() {
        return 0x1000000 | 0x10000000;
    }
}
