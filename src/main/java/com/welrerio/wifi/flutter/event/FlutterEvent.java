package com.welrerio.wifi.flutter.event;

import com.welrerio.wifi.flutter.plugin.control_pages.generate.Messages;

/**
 * Posted on the app's event bus when one device changes state, carrying the device as the control
 * pages see it.
 */
public class FlutterEvent {
    private Messages.DeviceInfoBase deviceInfo;

    public FlutterEvent(Messages.DeviceInfoBase deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public Messages.DeviceInfoBase getDeviceInfo() {
        return deviceInfo;
    }
}
