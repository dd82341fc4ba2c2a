/*
 * Completes once the phone's Wi-Fi is connected to targetSsid; the name is compared without regard
 * to case. startChecking sets checking and tests at once. If the phone is not yet connected, it
 * starts the CheckerBase timer with a 10 s value. onTick repeats the test each time CheckerBase
 * calls it. connected records the outcome for callers after completion.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;

import welrerio.wifi.library.net.WifiScanner;

/**
 * Waits until the phone is connected to the given network.
 */
public abstract class SetupCheckerBase extends CheckerBase {

    String targetSsid;
    /**
     * onTick tests the connection only after startChecking has set this flag.
     */
    Boolean checking = false;
    Boolean connected = false;

    protected SetupCheckerBase(String targetSsid) {
        this.targetSsid = targetSsid;
    }

    @Override
    protected synchronized void onTick() {
        if (checking) {
            if (isConnectedToTarget()) {
                connected = true;
                complete();
            }
        }
    }

    protected boolean isConnectedToTarget() {
        // A new WifiScanner is made on each call. A null or empty SSID counts as not connected.
        WifiScanner wifiScanner = new WifiScanner(App.getInstance());
        if (wifiScanner.isWifiConnected()) {
            String currentNet = wifiScanner.getCurrentSsid();
            if (currentNet != null && !currentNet.isEmpty()) {
                if (currentNet.equalsIgnoreCase(targetSsid)) {
                    AppLog.log("SetupCheckerBase checkConnectTouter :true");
                    return true;
                }
            }

        }
        AppLog.log("SetupCheckerBase checkConnectTouter :false");
        return false;
    }

    /**
     * Start checking
     */
    public void startChecking() {
        checking = true;
        AppLog.log("======================SetupCheckerBase startChecking");
        if (isConnectedToTarget()) {
            connected = true;
            complete();
            return;
        }
        startTimer(10 * 1000);
    }
}
