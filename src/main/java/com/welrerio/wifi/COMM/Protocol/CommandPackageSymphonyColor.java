package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.NewSymphony.view.widget.SymphonyParamsBuilder;

import java.util.List;

/**
 * Sets a colour on a symphony strip, on the LEDs first to last (counted from 1) or on the whole
 * strip: the extended frame E0 31 R G B, then first and last as two bytes each, big-endian.
 * MainFragment builds it from the strip's parameters (SymphonyParamsBuilder.build()), the colour,
 * two zeros and true, which lights LEDs 1 to the strip's LED count.
 */
public class CommandPackageSymphonyColor extends CommandPackage {
    public CommandPackageSymphonyColor(List<BaseDeviceInfo> devices, SymphonyParamsBuilder.SymphonyParams params,
                                       int color, int first, int last, boolean wholeStrip) {
        super(devices, buildFrame(color, wholeStrip ? 1 : first, wholeStrip ? params.ledCount : last));
    }

    private static byte[] buildFrame(int color, int first, int last) {
        return new byte[]{(byte) 0xE0, 0x31, (byte) (color >> 16), (byte) (color >> 8), (byte) color,
                (byte) (first >> 8), (byte) first, (byte) (last >> 8), (byte) last};
    }
}
