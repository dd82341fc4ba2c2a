package com.welrerio.wifi.activity.DeviceSetup;

/**
 * Result screen for a newly added digital clock light (Digital_Light_0xd1), which
 * ActivitySetupRouterCheck opens in place of ActivitySetupRouterOK. Naming the device and
 * returning to the launcher work as there.
 */
public class ActivitySetupRouterOKForDigitalLights extends ActivitySetupRouterOK {
}
