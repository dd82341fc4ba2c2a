package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * The music palette: 74, the number of colours, each colour as R G B, the end byte and the
 * checksum. MicFragment sends up to 20 colours.
 */
public class ChannelValuesCommand extends CommandPackage {
    public ChannelValuesCommand(ArrayList<BaseDeviceInfo> devices, int[] colors) {
        super(devices, ProtocolCodec.frame(0x74, false, ProtocolCodec.join(new int[]{colors.length}, ProtocolCodec.rgbValues(colors))));
    }
}
