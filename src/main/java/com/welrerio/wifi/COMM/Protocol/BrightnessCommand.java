package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 42, the value, the end byte and the checksum. The music screens send their mode with it.
 */
public class BrightnessCommand extends CommandPackage {
    public BrightnessCommand(ArrayList<BaseDeviceInfo> devices, int value) {
        super(devices, ProtocolCodec.frame(0x42, false, value));
    }
}
