/*
 * Callback-style contract for talking to a BLE LED device, implemented by NewBleDeviceApi and
 * OldBleDeviceApi. connect must run first; until then, calls report failure through onFailure, or
 * they log, return null or call onDisconnected.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import androidx.core.util.Consumer;

import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Response;

import java.util.HashMap;
import java.util.List;

public interface BleDeviceApi {
    void connect();

    void getNetworkInfo(Consumer<WifiNetworkInfo> onSuccess, Consumer<Throwable> onFailure);

    void sendControl(byte[] data, Consumer<byte[]> onSuccess, Consumer<Throwable> onFailure);

    void close();

    void getDeviceLog(Consumer<HashMap<String, Object>> onSuccess, Consumer<Throwable> onFailure);

    void configureWifi(String ssid, String password, int pwdType, Consumer<WifiState> onSuccess, Consumer<Throwable> onFailure);

    void getWifiList(Consumer<List<BLERouterWifiInfo>> onSuccess, Consumer<Throwable> onFailure);

    /**
     * Waits for a reply and returns it, or null; OldBleDeviceApi always returns null.
     */
    Response<String> sendRequestSync(byte[] data);

    void switchNetworkType(int netType, Consumer<String> onSuccess, Consumer<Throwable> onFailure);

    void resetDevice();

    /**
     * Both implementations call it with true when the link is up and false on disconnect;
     * returning true removes it, false keeps it for later events.
     */
    void setConnectionCallback(androidx.arch.core.util.Function<Boolean, Boolean> callback);

    void writeControl(byte[] data);

    void disconnect(Consumer<Void> onDisconnected);

    void configureCloud(String url, String token, int appFlag, Consumer<String> onSuccess, Consumer<Throwable> onFailure);
}
