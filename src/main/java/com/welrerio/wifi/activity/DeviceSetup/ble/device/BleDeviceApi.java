package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import b.h.n.a;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Response;

import java.util.HashMap;
import java.util.List;

/**
 * Implemented by OldBleDeviceApi over LegacyBleClient and by NewBleDeviceApi over GattBleClient.
 * Methods taking onFailure report a missing client through it instead of throwing.
 */
public interface BleDeviceApi {
    void connect();

    void getNetworkInfo(a<WifiNetworkInfo> onSuccess, a<Throwable> onFailure);

    void sendControl(byte[] data, a<byte[]> onSuccess, a<Throwable> onFailure);

    void close();

    void getDeviceLog(a<HashMap<String, Object>> onSuccess, a<Throwable> onFailure);

    void configureWifi(String ssid, String password, int pwdType, a<WifiState> onSuccess, a<Throwable> onFailure);

    void getWifiList(a<List<BLERouterWifiInfo>> onSuccess, a<Throwable> onFailure);

    Response<String> sendRequestSync(byte[] data);

    void switchNetworkType(int netType, a<String> onSuccess, a<Throwable> onFailure);

    void resetDevice();

    /**
     * The callback gets true when the link comes up and false on disconnect. Returning true
     * removes it; returning false keeps it for later events.
     */
    void setConnectionCallback(b.b.a.c.a<Boolean, Boolean> callback);

    void writeControl(byte[] data);

    void disconnect(a<Void> onDisconnected);

    void configureCloud(String url, String token, int appFlag, a<String> onSuccess, a<Throwable> onFailure);
}
