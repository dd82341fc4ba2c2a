package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleDeviceApi;

/**
 * Wraps a consumer of a device connection as a function so it can be run through
 * {@link BleDeviceManager}'s device lookup.
 */
public final class DeviceConsumer implements androidx.arch.core.util.Function {
    public final androidx.core.util.Consumer consumer;

    public DeviceConsumer(androidx.core.util.Consumer consumer) {
        this.consumer = consumer;
    }

    @Override // androidx.arch.core.util.Function
    public final Object apply(Object obj) {
        // The result is always null, so withDevice returns null whether or not the device has an
        // open connection.
        this.consumer.accept((BleDeviceApi) obj);
        return null;
    }
}
