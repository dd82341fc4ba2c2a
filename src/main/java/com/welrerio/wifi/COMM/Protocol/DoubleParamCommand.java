package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 49, the two parameters, the end byte and the checksum.
 */
public class DoubleParamCommand extends CommandPackage {
    public DoubleParamCommand(ArrayList<BaseDeviceInfo> devices, int param1, int param2) {
        super(devices, ProtocolCodec.frame(0x49, false, param1, param2));
    }
}
