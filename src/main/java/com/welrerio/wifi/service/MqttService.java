package com.welrerio.wifi.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.observer.StandardConnectManager;

/**
 * Holds the app's standard MQTT connection. Screens reach the connection through
 * getConnectManager, which starts this service, so that the app keeps running with the
 * connection while it is in use; the service itself offers no binding.
 */
public class MqttService extends Service {

    /**
     * The one StandardConnectManager of the app, whose connection carries the tag
     * "STANDARD_CONNECT_TAG".
     */
    public static StandardConnectManager getConnectManager() {
        App app = App.getInstance();
        app.startService(new Intent(app, MqttService.class));
        return StandardConnectManager.getInstance();
    }

    /**
     * Stays started, and is started again after the system stops it, while the app lives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
