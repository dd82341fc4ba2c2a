package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sets an RGB colour: 31 R G B 00 00 F0, the end byte and the checksum.
 */
public class CommandPackageColor extends CommandPackage {
    public CommandPackageColor(ArrayList<BaseDeviceInfo> devices, int color) {
        super(devices, ProtocolCodec.colorFrame(color, 0, 0, 0xF0));
    }
}
