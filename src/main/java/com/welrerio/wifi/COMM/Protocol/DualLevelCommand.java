package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 44, the two levels, the end byte and the checksum.
 */
public class DualLevelCommand extends CommandPackage {
    public DualLevelCommand(ArrayList<BaseDeviceInfo> devices, int level1, int level2) {
        super(devices, ProtocolCodec.frame(0x44, false, level1, level2));
    }
}
