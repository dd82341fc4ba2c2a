package com.welrerio.wifi;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColdWhite;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Cool white tab of a bulb, also the dimming tab of a dimmable bulb: the level bar of WarmFragment
 * for the cold white channel.
 */
public class WhiteFragment extends WarmFragment {

    @Override
    protected int getTitleRes() {
        return R.string.tab_name_cool;
    }

    @Override
    protected CommandPackage buildCommand(ArrayList<BaseDeviceInfo> devices, int level) {
        return new CommandPackageColdWhite(devices, level);
    }

    @Override
    protected void keepLevel(BaseDeviceInfo device, int level) {
        device.setColdWhite(level);
    }
}
