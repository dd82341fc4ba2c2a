package com.welrerio.hagallbjarkan.handler.zghb;

import java.util.UUID;

/**
 * GATT services of a ZG light: one for commands and one for firmware updates, each with a
 * characteristic the app writes and one the device notifies on. The values are 16-bit UUIDs on the
 * Bluetooth base UUID, chosen for this library.
 */
public class Service {

    public static final UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");

    public static final UUID READ_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    public static final UUID OTA_SERVICE_UUID = UUID.fromString("0000fe00-0000-1000-8000-00805f9b34fb");

    public static final UUID OTA_WRITE_UUID = UUID.fromString("0000fe01-0000-1000-8000-00805f9b34fb");

    public static final UUID OTA_READ_UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb");
}
