/*
 * Connects the phone to the router described by wifiInfo and completes through SetupCheckerBase.
 * startChecking3 completes at once if the phone is already on that SSID. Otherwise it asks
 * WifiConnectUtils to join with the password and starts the timer with a 25 s value. The connect
 * callback sets connected to true on success or false on failure, then completes. The inherited
 * onTick only retests the connection if startChecking has set checking.
 */
package com.welrerio.wifi.COMM;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;
import com.welrerio.wifi.Model.WifiInfo;

import welrerio.wifi.library.net.WifiConnectUtils;

/**
 * 等待手机节点连接到指定
 */
public class SetupNetworkToRouterChecker extends SetupCheckerBase {

    String password = "";
    WifiInfo wifiInfo;

    public SetupNetworkToRouterChecker(WifiInfo wifiInfo, String password) {
        super(wifiInfo.getSsid());
        this.wifiInfo = wifiInfo;
        this.password = password;
    }

    public void startChecking3() {
        AppLog.log("======================SetupNetworkToRouterChecker startChecking");

        if (isConnectedToTarget()) {
            connected = true;
            complete();
            return;
        }

        WifiConnectUtils connectUtils = new WifiConnectUtils(App.getInstance());
        connectUtils.setCallback(new WifiConnectUtils.WifiConnectCallback() {
            @Override
            public void onWifiConnectSuccessful(String ssID) {
                AppLog.log("SetupNetworkToRouterChecker onWifiConnectSuccessful: ssID=" + ssID);
                connected = true;
                complete();
            }

            @Override
            public void onWifiConnectFailed(String ssID) {
                AppLog.log("SetupNetworkToRouterChecker onWifiConnectFailed: ssID=" + ssID);
                // A failed join also completes; callers tell it apart by connected being false.
                connected = false;
                complete();
            }
        });
        connectUtils.connect(wifiInfo.getSsid(), password);
        startTimer(25 * 1000);
    }

}
