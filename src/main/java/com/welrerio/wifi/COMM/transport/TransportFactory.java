/*
 * Chooses a device transport by LED version: 10 and up gets BufferedTransport, 7 up to below 10
 * gets EncryptedTransport, and anything lower gets LegacyTransport; for example, version 8 gives
 * EncryptedTransport.
 */
package com.welrerio.wifi.COMM.transport;

import com.welrerio.wifi.COMM.BaseDeviceClient;
import com.welrerio.wifi.Device.BaseDeviceInfo;

public class TransportFactory {
    public static BaseDeviceClient createTransport(String deviceId, BaseDeviceInfo deviceInfo) {
        return deviceInfo.getLedVersionNum()  >= 10 ? new BufferedTransport(deviceId, deviceInfo) :
                deviceInfo.getLedVersionNum() >= 7 && deviceInfo.getLedVersionNum() < 10? new EncryptedTransport(deviceId, deviceInfo) :
                    new LegacyTransport(deviceId, deviceInfo);
    }
}
