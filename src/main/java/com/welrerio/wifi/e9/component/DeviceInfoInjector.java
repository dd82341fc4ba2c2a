/*
 * Single-method contract through which DaggerDeviceInfoComponent supplies a DeviceInfoActivity
 * with its presenter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;

public interface DeviceInfoInjector {
    void injectMembers(DeviceInfoActivity activity);
}
