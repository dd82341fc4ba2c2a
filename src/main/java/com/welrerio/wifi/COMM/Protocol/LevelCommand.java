package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 43, the level, the end byte and the checksum.
 */
public class LevelCommand extends CommandPackage {
    public LevelCommand(ArrayList<BaseDeviceInfo> devices, int level) {
        super(devices, ProtocolCodec.frame(0x43, false, level));
    }
}
