package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 47, the colour id, the value as a percent, the control byte, the end byte and the checksum.
 */
public class ColorFloatCommand extends CommandPackage {
    public ColorFloatCommand(ArrayList<BaseDeviceInfo> devices, int colorId, float value, int control) {
        super(devices, ProtocolCodec.frame(0x47, false, colorId, ProtocolCodec.percent(value), control));
    }
}
