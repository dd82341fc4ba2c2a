package com.welrerio.wifi.Device.capability;

/**
 * A device with an optional extra the control screen offers a tab for when the device has it.
 */
public interface DeviceWithOption {

    boolean hasOption();
}
