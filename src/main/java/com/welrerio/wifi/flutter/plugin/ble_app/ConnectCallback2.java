/*
 * Wraps a single connection attempt as a Function. The constructor captures the request's
 * ConnectResult and its reply Result, and apply passes both, with the supplied outcome, to
 * AutoConnectPlugin.notifyConnectResult.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import com.welrerio.wifi.flutter.plugin.ble_app.generate.AutoConnectMessages;

// Forwards the connection outcome to AutoConnectPlugin for the given result.
public final class ConnectCallback2 implements androidx.arch.core.util.Function {
    public final AutoConnectMessages.ConnectResult connectResult;

    public final AutoConnectMessages.Result result;

    public ConnectCallback2(AutoConnectMessages.ConnectResult connectResult, AutoConnectMessages.Result result) {
        this.connectResult = connectResult;
        this.result = result;
    }

    @Override
    public final Object apply(Object obj) {
        // The argument is cast to Boolean, so a value of another type throws ClassCastException;
        // apply always returns null.
        AutoConnectPlugin.notifyConnectResult(this.connectResult, this.result, (Boolean) obj);
        return null;
    }
}
