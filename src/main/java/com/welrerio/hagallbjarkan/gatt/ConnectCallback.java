package com.welrerio.hagallbjarkan.gatt;

/**
 * Events of one HBConnection. onConnecting comes before each attempt, onConnected once services,
 * MTU and notifications are set up, onDisconnected whenever the link drops, and onClose when the
 * attempts have run out.
 */
public interface ConnectCallback {

    void onClose();

    void onConnected();

    void onConnecting();

    void onDisconnected();
}
