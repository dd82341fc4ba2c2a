package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sets both white levels: 31 00 00 00 W C 0F, the end byte and the checksum.
 */
public class CommandPackageWarmCold extends CommandPackage {
    public CommandPackageWarmCold(ArrayList<BaseDeviceInfo> devices, int warm, int cold) {
        super(devices, ProtocolCodec.colorFrame(0, warm, cold, 0x0F));
    }
}
