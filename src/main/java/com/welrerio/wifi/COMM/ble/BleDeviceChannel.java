/*
 * Adapts one device's BLE link to the SyncSender interface. Requests go through the current
 * ConnectionManager, which must be a BleAppConnectionManager for the cast to succeed. Readiness is
 * read from the device's stored BLE connection status and not from a live probe.
 */
package com.welrerio.wifi.COMM.ble;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.SyncSender;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.bean.ble.BleAppConnectionManager;

public class BleDeviceChannel implements SyncSender {
    final BaseDeviceInfo deviceInfo;

    public BleDeviceChannel(BaseDeviceInfo baseDeviceInfo) {
        this.deviceInfo = baseDeviceInfo;
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public boolean isDeviceReady(int i) {
        // The 5000 passed here has no effect, because checkReady ignores both of its arguments.
        return checkReady(i, 5000);
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public byte[] sendAndReceive(byte[] bArr, int i, int i2) {
        // Only the first timeout argument is passed on; i2 is dropped. sendWithTimeout and
        // sendRequest both end up here.
        return ((BleAppConnectionManager) ConnectionManager.getCurrent()).sendRequestCommand(this.deviceInfo, bArr, i);
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public byte[] sendWithTimeout(byte[] bArr, int i) {
        return sendAndReceive(bArr, i, 0);
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public byte[] sendRequest(byte[] bArr) {
        // Requests without an explicit timeout use 8000.
        return sendAndReceive(bArr, 8000, 0);
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public void release() {
    }

    @Override // com.welrerio.wifi.COMM.SyncSender
    public boolean checkReady(int i, int i2) {
        // True only while handleState in BleDeviceManager has marked the device BleOnline and no
        // failed or closed connection has since set it to BleOffline.
        return this.deviceInfo.getConnectionStatusBle() == BaseDeviceInfo.ConnectionStatusBle.BleOnline;
    }
}
