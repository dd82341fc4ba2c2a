package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sets the warm white level: 31 00 00 00 W 00 0F, the end byte and the checksum.
 */
public class CommandPackageWarmWhite extends CommandPackage {
    public CommandPackageWarmWhite(ArrayList<BaseDeviceInfo> devices, int warm) {
        super(devices, ProtocolCodec.colorFrame(0, warm, 0, 0x0F));
    }
}
