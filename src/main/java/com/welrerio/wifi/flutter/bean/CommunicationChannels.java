package com.welrerio.wifi.flutter.bean;

/**
 * The ways a command reaches a device. Flutter receives and sends them by name().
 */
public enum CommunicationChannels {
    /**
     * TCP on the local network.
     */
    TCP,
    /**
     * A Bluetooth LE connection.
     */
    BLE,
    /**
     * Bluetooth LE advertisements, without a connection.
     */
    BROADCAST_BLUETOOTH,
    /**
     * The cloud server's MQTT broker.
     */
    MQTT,
    /**
     * The cloud server's REST API.
     */
    HTTP
}
