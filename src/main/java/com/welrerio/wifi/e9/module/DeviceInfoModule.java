/*
 * Keeps a device and the activity, and each provideDeviceInfoPresenter call builds a new
 * DeviceInfoPresenter from them. Caching to a single presenter is done by
 * DaggerDeviceInfoComponent, not here.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoPresenter;

public class DeviceInfoModule {
    private final BaseDeviceInfo device;
    private final DeviceInfoActivity activity;

    public DeviceInfoModule(BaseDeviceInfo device, DeviceInfoActivity activity) {
        this.device = device;
        this.activity = activity;
    }

    public DeviceInfoPresenter provideDeviceInfoPresenter() {
        return new DeviceInfoPresenter(this.device, this.activity);
    }
}
