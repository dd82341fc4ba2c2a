package com.welrerio.wifi.COMM.Protocol;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Sends bytes the caller has built, unchanged, to every device.
 */
public class DeviceCommand extends CommandPackage {
    public DeviceCommand(ArrayList<BaseDeviceInfo> devices, byte[] data) {
        super(devices, data);
    }
}
