package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;

/**
 * Saves a timer list (Model.TimerDetailItem) to every device, in place of the list each device
 * keeps (see ProtocolCodec.buildSetTimersCommand); SwitchDelayFragment builds it with the devices
 * and the list.
 */
public class SetTimersCommand extends CommandPackage {
    public SetTimersCommand(ArrayList<BaseDeviceInfo> devices, ArrayList<TimerDetailItem> timers) {
        super(devices, ProtocolCodec.buildSetTimersCommand(timers, false));
    }
}
