package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 46, 1 to play (0 otherwise), the speed, red, green, blue, white, the program, the end byte and
 * the checksum.
 */
public class ColorParamsCommand extends CommandPackage {
    public ColorParamsCommand(ArrayList<BaseDeviceInfo> devices, boolean play, int speed, int red, int green, int blue, int white, int program) {
        super(devices, ProtocolCodec.frame(0x46, false, play ? 1 : 0, speed, red, green, blue, white, program));
    }
}
