package com.welrerio.hagallbjarkan.handler;

import com.welrerio.hagallbjarkan.device.BaseDevice;

/**
 * Receives the payload of each frame of the type it subscribed to, with the device it came from.
 */
public interface Subscriber {

    void onReceive(byte type, byte[] payload, BaseDevice device);
}
