package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sets the white channels of a ceiling light: 35, the channel mask (3 = warm and cold), warm,
 * cold, brightness, 1 for on (0 otherwise), the end byte and the checksum.
 */
public class CommandPackageWhiteLevels extends CommandPackage {
    public CommandPackageWhiteLevels(ArrayList<BaseDeviceInfo> devices, byte channels, int warm, int cold, int brightness, boolean on) {
        super(devices, ProtocolCodec.frame(0x35, false, channels, warm, cold, brightness, on ? 1 : 0));
    }
}
