package com.welrerio.wifi.Device.Type;

import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;

/**
 * The switches with one, two and four channels, types 0x93, 0x94 and 0x95, which the app treats
 * alike but for their channel count. Nothing in the code names their type bytes; these are the
 * app's own.
 */
public class Switch_0x93 extends SwitchDeviceInfo {

    public Switch_0x93(int deviceType) {
        super(deviceType);
    }

    @Override
    public String getTypeName() {
        return "Switch " + getChannelCount() + "CH";
    }

    @Override
    public int getChannelCount() {
        return getDeviceType() == 0x95 ? 4 : getDeviceType() == 0x94 ? 2 : 1;
    }
}
