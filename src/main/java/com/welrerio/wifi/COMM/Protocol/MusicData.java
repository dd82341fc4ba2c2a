package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Switches the device microphone: 73, 1 for on (0 for off), the sensitivity, the end byte (0xF0
 * when remote) and the checksum. The reply to ProtocolCodec.buildStateQuery(remote, multi) carries
 * the same two values at bytes 2 and 3.
 */
public class MusicData extends CommandPackage {
    public MusicData(ArrayList<BaseDeviceInfo> devices, boolean on, int sensitivity, boolean remote) {
        super(devices, ProtocolCodec.frame(0x73, remote, on ? 1 : 0, sensitivity));
    }
}
