package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Runs a custom mode at a brightness: 52, each colour as R G B, the speed, the brightness, the end
 * byte and the checksum. 16 colours give 53 bytes.
 */
public class CommandPackageCustomMode extends CommandPackage {
    public CommandPackageCustomMode(ArrayList<BaseDeviceInfo> devices, int[] colors, int speed, int brightness) {
        super(devices, ProtocolCodec.frame(0x52, false, ProtocolCodec.join(ProtocolCodec.rgbValues(colors), speed, brightness)));
    }
}
