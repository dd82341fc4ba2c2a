package com.welrerio.hagallbjarkan.device;

/**
 * What the app knows of a device's link: ONLINE while its advertisements arrive, CONNECTED while a
 * GATT link is up, DISCONNECT after that link dropped, OFFLINE when neither holds.
 */
public enum Status {
    ONLINE,
    CONNECTED,
    DISCONNECT,
    OFFLINE
}
