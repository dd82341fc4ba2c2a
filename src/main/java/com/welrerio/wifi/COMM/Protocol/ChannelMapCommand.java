package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 4B, each colour as R G B, the number of colours in use, the current colour index, the end byte
 * and the checksum. ActivityCMDBase passes the 16 slots of a custom mode.
 */
public class ChannelMapCommand extends CommandPackage {
    public ChannelMapCommand(ArrayList<BaseDeviceInfo> devices, int[] colors, int colorsCount, int colorsIndex) {
        super(devices, ProtocolCodec.frame(0x4B, false, ProtocolCodec.join(ProtocolCodec.rgbValues(colors), colorsCount, colorsIndex)));
    }
}
