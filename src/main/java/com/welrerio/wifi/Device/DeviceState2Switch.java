package com.welrerio.wifi.Device;

/**
 * The state of a multi-channel switch. The switch counts as on while any of its channels is on.
 */
public class DeviceState2Switch extends DeviceState {

    public DeviceState2Switch(StateDataFromType fromType) {
        super(fromType);
    }

    public void setChannels(boolean channel1, boolean channel2, boolean channel3, boolean channel4) {
        setOpen(channel1 || channel2 || channel3 || channel4);
    }
}
