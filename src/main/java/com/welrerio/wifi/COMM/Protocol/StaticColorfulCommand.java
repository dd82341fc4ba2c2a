package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.colorful.StaticColorful;
import com.welrerio.wifi.Model.colorful.StaticColorfulColor;

import java.util.ArrayList;
import java.util.List;

/**
 * A static colourful setting: 3D, 1 for a gradient (0 otherwise), the mode (its place in
 * StaticColorfulMode), the speed, the number of stops, each stop as R G B and its position along
 * the strip as a percent, the end byte and the checksum.
 */
public class StaticColorfulCommand extends CommandPackage {
    public StaticColorfulCommand(ArrayList<BaseDeviceInfo> devices, StaticColorful colorful) {
        super(devices, ProtocolCodec.frame(0x3D, false, ProtocolCodec.join(
                new int[]{colorful.isGradient() ? 1 : 0, colorful.getMode().ordinal(), colorful.getSpeed(), colorful.getColors().size()},
                stops(colorful.getColors()))));
    }

    private static int[] stops(List<StaticColorfulColor> colors) {
        int[] values = new int[colors.size() * 4];
        for (int i = 0; i < colors.size(); i++) {
            StaticColorfulColor stop = colors.get(i);
            values[i * 4] = (stop.getColor() >> 16) & 0xFF;
            values[i * 4 + 1] = (stop.getColor() >> 8) & 0xFF;
            values[i * 4 + 2] = stop.getColor() & 0xFF;
            values[i * 4 + 3] = ProtocolCodec.percent(stop.getPosition());
        }
        return values;
    }
}
