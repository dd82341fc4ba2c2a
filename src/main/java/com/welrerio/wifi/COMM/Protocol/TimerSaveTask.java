package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;

/**
 * Saves the timers of a digital clock light (Model.TimerDetailItem) to every device, in place of
 * the list each device keeps; DigitalLightsFragment builds it with the devices and the list and
 * sends it with sendCommandsAsync. The bytes are those of SetTimersCommand.
 */
public class TimerSaveTask extends CommandPackage {
    public TimerSaveTask(ArrayList<BaseDeviceInfo> devices, ArrayList<TimerDetailItem> timers) {
        super(devices, ProtocolCodec.buildSetTimersCommand(timers, false));
    }
}
