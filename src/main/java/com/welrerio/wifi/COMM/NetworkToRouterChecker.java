/*
 * Connects the phone to the router named in routerInfo and reports the outcome through the
 * inherited connected flag. startChecking2 completes at once when isConnectedToTarget() is already
 * true. Otherwise it starts WifiConnectUtils, and its callback sets connected and completes.
 */
package com.welrerio.wifi.COMM;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;

import welrerio.wifi.library.net.WifiConnectUtils;

public class NetworkToRouterChecker extends SetupCheckerBase{
    BLERouterWifiInfo routerInfo;
    String password = "";
    public NetworkToRouterChecker(BLERouterWifiInfo routerInfo, String password)
    {
        super(routerInfo.getS());
        this.routerInfo = routerInfo;
        this.password = password;
    }
    public void startChecking2() {
        AppLog.debug("======================SetupNetworkToRouterChecker startChecking");
        // An existing connection skips both the connect attempt and the timer.
        if (isConnectedToTarget())
        {
            connected = true;
            this.complete();
            return;
        }
        WifiConnectUtils util = new WifiConnectUtils(App.getContext());
        util.setCallback(new WifiConnectUtils.WifiConnectCallback() {
            @Override
            public void onWifiConnectSuccessful(String ssID) {
                AppLog.debug("SetupNetworkToRouterChecker onWifiConnectSuccessful: ssID=" + ssID);
                connected = true;
                complete();
            }

            @Override
            public void onWifiConnectFailed(String s) {
                AppLog.debug("SetupNetworkToRouterChecker onWifiConnectFailed: ssID=" + s);
                connected = false;
                complete();
            }
        });
        util.connect(routerInfo.getS(), password, routerInfo.getA());
        // Bounds the wait at 25 s; on timeout complete() runs with connected left as it was.
        startTimer(25000);
    }

}
