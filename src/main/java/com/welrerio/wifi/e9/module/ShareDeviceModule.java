/*
 * Keeps a device and the activity. Each providePresenter call builds a new ShareDevicePresenter
 * from them; DaggerShareDeviceComponent's DoubleCheck provider makes it a single instance per
 * component.
 */
package com.welrerio.wifi.e9.module;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;
import com.welrerio.wifi.activity.ShareDevice.ShareDevicePresenter;

public class ShareDeviceModule {
    private final BaseDeviceInfo device;
    private final ShareDeviceActivity activity;

    public ShareDeviceModule(BaseDeviceInfo device, ShareDeviceActivity activity) {
        this.device = device;
        this.activity = activity;
    }

    public ShareDevicePresenter providePresenter() {
        return new ShareDevicePresenter(this.device, this.activity);
    }
}
