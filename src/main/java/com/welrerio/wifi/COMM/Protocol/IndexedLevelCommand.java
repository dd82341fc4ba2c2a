package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 45, the level, the end byte and the checksum.
 */
public class IndexedLevelCommand extends CommandPackage {
    public IndexedLevelCommand(ArrayList<BaseDeviceInfo> devices, int level) {
        super(devices, ProtocolCodec.frame(0x45, false, level));
    }
}
