package com.welrerio.hagallbjarkan.gatt;

import java.util.UUID;

/**
 * Receives each notification of a connected HBConnection.
 */
public interface ReceiveCallback {

    void onCharacteristicChanged(UUID characteristicUuId, byte[] value);
}
