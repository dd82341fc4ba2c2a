package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleDeviceApi;

/**
 * Wraps a consumer of a device connection as a function so it can be run through
 * {@link BleDeviceManager}'s device lookup.
 */
public final class DeviceConsumer implements b.b.a.c.a {
    public final b.h.n.a consumer;

    public DeviceConsumer(b.h.n.a consumer) {
        this.consumer = consumer;
    }

    @Override // b.b.a.c.a
    public final Object apply(Object obj) {
        // The result is always null, so withDevice returns null whether or not the device has an
        // open connection.
        this.consumer.accept((BleDeviceApi) obj);
        return null;
    }
}
