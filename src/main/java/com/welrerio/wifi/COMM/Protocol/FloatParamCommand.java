package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 48, the parameter id, the value as a percent, the end byte and the checksum.
 */
public class FloatParamCommand extends CommandPackage {
    public FloatParamCommand(ArrayList<BaseDeviceInfo> devices, int paramId, float value) {
        super(devices, ProtocolCodec.frame(0x48, false, paramId, ProtocolCodec.percent(value)));
    }
}
