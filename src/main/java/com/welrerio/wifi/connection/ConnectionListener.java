/*
 * Callback contract through which both MQTT clients report connection progress, loss and failure,
 * subscription results and received messages decoded to strings.
 */
package com.welrerio.wifi.connection;

public interface ConnectionListener {

    void onConnected();

    void onConnecting();

    void onDisconnect();

    void onFailure(Throwable throwable);

    void onFirstConnected();

    void onReceive(String topic, String message);

    void onSubscribe();

    void onUnSubscribe();
}
