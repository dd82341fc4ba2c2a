package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.symphony.SymphonyDeviceInfo;

/**
 * The mini symphony controller, types 0xA2 and 0xA3, which the app treats alike.
 */
public class Ctrl_Mini_RGB_Symphony_new_0xa2 extends SymphonyDeviceInfo {

    public Ctrl_Mini_RGB_Symphony_new_0xa2(int deviceType) {
        super(deviceType);
    }

    @Override
    public String getTypeName() {
        return "Mini RGB Symphony";
    }

    /**
     * Keeps a built-in symphony mode just sent: the mode and speed, with the device on. The state
     * has no place for the direction.
     */
    public void setSymphonyMode(int mode, int direction, int speed) {
        setPowerOn(true);
        if (getDeviceState() != null) {
            getDeviceState().setMode(mode);
            getDeviceState().setSpeed(speed);
        }
    }
}
