package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Runs a built-in mode: 61, the mode, the speed as a percent (the fraction 0.5 gives 50), the end
 * byte and the checksum.
 */
public class CommandPackageBuiltInMode extends CommandPackage {
    public CommandPackageBuiltInMode(ArrayList<BaseDeviceInfo> devices, int mode, float speed) {
        super(devices, ProtocolCodec.frame(0x61, false, mode, ProtocolCodec.percent(speed)));
    }
}
