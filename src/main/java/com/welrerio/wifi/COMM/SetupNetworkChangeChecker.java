/*
 * Completes once the phone is no longer on targetSsid. Each tick checks the state: Wi-Fi off, a
 * null SSID or a different name (compared without case) all count as changed. startChecking resets
 * changed and starts the CheckerBase timer with a 20 s value.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;

import welrerio.wifi.library.net.WifiScanner;

/**
 * Waits until the phone is no longer connected to the given network.
 */
public class SetupNetworkChangeChecker extends CheckerBase {

    String targetSsid = "";
    Boolean changed = false;

    public SetupNetworkChangeChecker(String targetSsid) {
        this.targetSsid = targetSsid;
    }

    @Override
    protected synchronized void onTick() {
        WifiScanner wifiScanner = new WifiScanner(App.getInstance());
        String currentNet = wifiScanner.getCurrentSsid();
        if (!wifiScanner.isWifiConnected() || currentNet == null || !currentNet.equalsIgnoreCase(targetSsid)){
            changed = true;
            complete();
        }
    }

        /**
         * Start checking
         */
    public void startChecking() {
        AppLog.log("======================SetupNetworkChangeChecker startChecking");
        changed = false;
        startTimer(20 * 1000);
    }
}
