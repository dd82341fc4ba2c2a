/*
 * Callback for the MQTT client state held by the control use case.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

public interface ClientStateListener {
    void onStateChanged(MqttClientState state);
}
