package com.welrerio.wifi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrerio.wifi.observer.StandardConnectManager;

/**
 * Holds the app's standard MQTT connection. Screens reach the connection through
 * getConnectManager; the service itself offers no binding.
 */
public class MqttService extends Service {

    /**
     * The one StandardConnectManager of the app, whose connection carries the tag
     * "STANDARD_CONNECT_TAG".
     */
    public static StandardConnectManager getConnectManager() {
        return StandardConnectManager.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
