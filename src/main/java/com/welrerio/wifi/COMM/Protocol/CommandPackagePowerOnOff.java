package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Switches the devices on or off: 71 23 or 71 24 (ProtocolCodec.buildPowerCommand).
 */
public class CommandPackagePowerOnOff extends CommandPackage {
    public CommandPackagePowerOnOff(ArrayList<BaseDeviceInfo> devices, boolean on) {
        super(devices, ProtocolCodec.buildPowerCommand(on, false));
    }
}
