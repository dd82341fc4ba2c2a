/*
 * Single-method contract through which DaggerShareDeviceComponent supplies a ShareDeviceActivity
 * with its presenter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.ShareDevice.ShareDeviceActivity;

public interface ShareDeviceInjector {
    void injectMembers(ShareDeviceActivity activity);
}
