package com.welrerio.wifi.COMM.mqtt.usecase.command;

/**
 * The MQTT client's connection, as MqttControlUseCaseImpl follows it from the client's callbacks.
 */
public enum MqttClientState {
    Connecting,
    Connected,
    DisConnect
}
