package com.welrerio.wifi.flutter.event;

import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.List;

/**
 * Posted on the Flutter event bus when devices change state, carrying them as Flutter sees them.
 */
public class DeviceStateUpdateEvent {
    private List<ControlMessages.DeviceAgreementBean> updateDevices;

    public DeviceStateUpdateEvent(List<ControlMessages.DeviceAgreementBean> updateDevices) {
        this.updateDevices = updateDevices;
    }

    public List<ControlMessages.DeviceAgreementBean> getUpdateDevices() {
        return updateDevices;
    }
}
