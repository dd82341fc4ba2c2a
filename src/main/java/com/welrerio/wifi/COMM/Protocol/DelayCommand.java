package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * 41, 1 when a colour is given (0 otherwise), the colour as R G B, three times of two bytes each,
 * the end byte and the checksum. The music screens send a colour with it, ActivityCMDBase's
 * sendDelayCommand the three times alone.
 */
public class DelayCommand extends CommandPackage {

    /**
     * A colour with all three times 0.
     */
    public DelayCommand(ArrayList<BaseDeviceInfo> devices, int color) {
        this(devices, true, color, 0, 0, 0);
    }

    public DelayCommand(ArrayList<BaseDeviceInfo> devices, boolean withColor, int color, int time1, int time2, int time3) {
        super(devices, ProtocolCodec.frame(0x41, false, withColor ? 1 : 0,
                (color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF,
                time1 >> 8, time1, time2 >> 8, time2, time3 >> 8, time3));
    }
}
