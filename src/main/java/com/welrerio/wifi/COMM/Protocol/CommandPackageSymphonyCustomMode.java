package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Data.model.CustomSymphonyMode;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.List;

/**
 * Runs a user-made symphony mode (Data.model.CustomSymphonyMode): its steps in the 0x39 frame of
 * SymphonyProtocol.buildModeCommand.
 */
public class CommandPackageSymphonyCustomMode extends CommandPackage {
    public CommandPackageSymphonyCustomMode(List<BaseDeviceInfo> devices, CustomSymphonyMode mode) {
        super(devices, SymphonyProtocol.buildModeCommand(mode));
    }
}
