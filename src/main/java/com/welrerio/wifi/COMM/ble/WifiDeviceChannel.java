/*
 * Implements SyncSender through BleDeviceManager's synchronous request path, keyed by the device
 * MAC. Readiness is the live isConnected state of the BleClient, not a stored status. Every
 * timeout argument is dropped, because BleDeviceManager.sendRequest takes none.
 */
package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.COMM.SyncSender;
import com.welrerio.wifi.Device.BaseDeviceInfo;

public class WifiDeviceChannel implements SyncSender {
    BaseDeviceInfo deviceInfo;

    public WifiDeviceChannel(BaseDeviceInfo baseDeviceInfo) {
        this.deviceInfo = baseDeviceInfo;
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public boolean isDeviceReady(int i) {
        // getClient returns null when no connection is open for the MAC, so this expects an open
        // connection to exist.
        return BleDeviceManager.getClient(this.deviceInfo.getMacAddress()).isConnected();
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public byte[] sendAndReceive(byte[] bArr, int i, int i2) {
        // Returns null when no connection is open, and an empty array when the synchronous
        // response is null.
        return BleDeviceManager.sendRequest(this.deviceInfo.getMacAddress(), bArr);
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public byte[] sendWithTimeout(byte[] bArr, int i) {
        // The 3000 passed here is ignored by sendAndReceive, as is the caller's timeout.
        return sendAndReceive(bArr, 3000, 0);
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public byte[] sendRequest(byte[] bArr) {
        return sendAndReceive(bArr, 3000, 0);
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public void release() {
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public boolean checkReady(int i, int i2) {
        return BleDeviceManager.getClient(this.deviceInfo.getMacAddress()).isConnected();
    }
}
