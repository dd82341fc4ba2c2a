/*
 * Contract for one BLE GATT link to a device: connect with an optional retry budget, disconnect,
 * receive notifications through callbacks, queue characteristic writes that report through a
 * WriteFuture, and read the negotiated payload size.
 */
package com.welrerio.hagallbjarkan.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welrerio.hagallbjarkan.gatt.impl.WriteFuture;

import java.util.UUID;

public interface HBConnection {

    void setMtu(int mtu);

    void setReceiveCallback(ReceiveCallback mReceiveCallback);

    void addReceiveCallback(ReceiveCallback receiveCallback);

    void removeCallback(ReceiveCallback receiveCallback);

    void setConnectCallback(ConnectCallback mConnectCallback);

    void setEnableNotifyCharacteristic(UUID notifyServiceUuId, UUID notifyCharacteristicUuId);

    void connect(Context context, boolean autoConnect, int attemptConnect, BluetoothDevice device);

    void disconnect();

    /**
     * Returns at once; the future completes with true once the write callback reports success, or
     * with an exception when the write cannot be sent or the link drops.
     */
    WriteFuture<Boolean> write(UUID serviceUuId, UUID characteristicUuId, byte[] bytes, boolean isReliable);

    void read(UUID serviceUuId, UUID characteristicUuId, byte[] bytes);

    int getMtu();

    boolean isConnected();

}
