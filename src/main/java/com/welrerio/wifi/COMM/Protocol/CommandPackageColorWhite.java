package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sets a colour and the warm white together: 31 R G B W 00 FF, the end byte and the checksum.
 */
public class CommandPackageColorWhite extends CommandPackage {
    public CommandPackageColorWhite(ArrayList<BaseDeviceInfo> devices, int color, int white) {
        super(devices, ProtocolCodec.colorFrame(color, white, 0, 0xFF));
    }
}
