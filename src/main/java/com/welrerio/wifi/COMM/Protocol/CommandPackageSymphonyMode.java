package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Runs a built-in mode of a symphony strip: 38, the mode, the direction, the speed, the end byte
 * and the checksum. The order is that of a scene item's first, third and second values.
 */
public class CommandPackageSymphonyMode extends CommandPackage {
    public CommandPackageSymphonyMode(ArrayList<BaseDeviceInfo> devices, int mode, int direction, int speed) {
        super(devices, ProtocolCodec.frame(0x38, false, mode, direction, speed));
    }
}
