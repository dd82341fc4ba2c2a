package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 4A, the parameter, the end byte and the checksum.
 */
public class IntParamCommand extends CommandPackage {
    public IntParamCommand(ArrayList<BaseDeviceInfo> devices, int param) {
        super(devices, ProtocolCodec.frame(0x4A, false, param));
    }
}
