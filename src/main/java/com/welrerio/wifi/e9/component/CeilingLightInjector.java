/*
 * Single-method contract through which DaggerCeilingLightComponent supplies a CeilingLightActivity
 * with its presenter.
 */
package com.welrerio.wifi.e9.component;

import com.welrerio.wifi.activity.CeilingLight.CeilingLightActivity;

public interface CeilingLightInjector {
    void injectMembers(CeilingLightActivity activity);
}
