package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Switches devices: 71 23 (on) or 71 24 (off), then for a multi-channel switch the channel from
 * 1, the end byte and the checksum.
 */
public class SwitchCommand extends CommandPackage {
    public SwitchCommand(ArrayList<BaseDeviceInfo> devices, boolean on) {
        super(devices, ProtocolCodec.buildPowerCommand(on, false));
    }

    public SwitchCommand(ArrayList<BaseDeviceInfo> devices, int channel, boolean on) {
        super(devices, ProtocolCodec.frame(0x71, false, on ? 0x23 : 0x24, channel));
    }
}
