package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sets the cold white level: 31 00 00 00 00 C 0F, the end byte and the checksum.
 */
public class CommandPackageColdWhite extends CommandPackage {
    public CommandPackageColdWhite(ArrayList<BaseDeviceInfo> devices, int cold) {
        super(devices, ProtocolCodec.colorFrame(0, 0, cold, 0x0F));
    }
}
