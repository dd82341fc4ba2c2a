/*
 * Manages BLE connections per device MAC through DeviceConnectionManager, using connection type 2
 * throughout. connect opens a link and, once it is up, stores the BleWifiInfo in connectedInfos
 * and sends a state query. Both the query reply and type-12 notifications pass through
 * handleState, which stores the decoded state and marks the device BleOnline. The send helpers
 * look the connection up by MAC and do nothing, or return null, when none is open.
 * startRouterSetup relies on the connectedInfos entry written by a successful connect.
 */
package com.welrerio.wifi.COMM.ble;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.PIX01.blev2.R;
import com.example.blelibrary.client.BleClient;
import com.example.blelibrary.protocol.standard.Response;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.activity.DeviceSetup.ble.ActivitySettingConnectRouterForBle;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.BleDeviceApi;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionManager;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.NewBleDeviceApi;
import com.welrerio.wifi.bug.ConnectRemoteErrorBean;
import com.welrerio.wifi.database.DeviceManager;

import common.utils.hex.HexUtil;

import java.util.HashMap;
import java.util.Map;

public class BleDeviceManager {
    /**
     * Keyed by the BaseDeviceInfo MAC and filled only by a successful connect. disconnect does not
     * remove entries, so an entry outlives its link.
     */
    private static Map<String, BleWifiInfo> connectedInfos = new HashMap<>();
    private static final String TAG = "com.welrerio.wifi.COMM.j1.v";

    public interface ConnectCallback2 {
        void onStateChanged(DeviceState deviceState);

        void onConnected();

        void onFailed();
    }

    public static void disconnect(BaseDeviceInfo baseDeviceInfo) {
        DeviceConnectionManager.removeConnection(baseDeviceInfo.getMacAddress(), 2);
        // The link is closed before the device is removed from the current ConnectionManager.
        ConnectionManager.getCurrent().deleteBleDevice(baseDeviceInfo);
    }

    public static void disconnectAll() {
        DeviceConnectionManager.closeAllConnections();
    }

    public static void connect(BleWifiInfo bleWifiInfo, BaseDeviceInfo baseDeviceInfo, ConnectCallback2 connectCallback2) {
        DeviceConnectionManager.disconnect(bleWifiInfo.getBleDevice());
        BleDeviceApi deviceApi = DeviceConnectionManager.getOrCreateConnection(bleWifiInfo.getBleDevice());
        deviceApi.setConnectionCallback(isConnected -> {
            Log.i(TAG, " isConnect " + isConnected);
            if (isConnected) {
                Log.i("BLEConnect", "connect............................");
                connectCallback2.onConnected();
                // The entry is stored only after onConnected has run, so code inside onConnected
                // cannot yet find it in connectedInfos.
                connectedInfos.put(baseDeviceInfo.getMacAddress(), bleWifiInfo);
                // Ask the freshly connected device for its current state.
                sendWithCallbacks(bleWifiInfo.getMacAddress(), ProtocolCodec.buildStateQuery(),
                        bytes -> handleState(bytes, baseDeviceInfo, connectCallback2),
                        error -> Log.e(TAG, String.valueOf(error.getMessage())));
            } else {
                // Marking the device offline is what makes BleDeviceChannel.checkReady return
                // false after a drop or a failed attempt.
                baseDeviceInfo.setConnectionStatusBle(BaseDeviceInfo.ConnectionStatusBle.BleOffline);
                connectCallback2.onFailed();
            }
            return Boolean.FALSE;
        });
        deviceApi.connect();
        ((NewBleDeviceApi) deviceApi).getBleClient()
                .addNotifyListener(12, (type, response, error) -> handleState(HexUtil.hexToBytes((String) ((Response) response).getPayload()), baseDeviceInfo, connectCallback2),
                new TypeToken<Response<String>>() {
                }.getType());
    }

    public static BleClient getClient(String str) {
        // Takes the class lock. It returns null when no type-2 connection exists for the MAC, so
        // callers have to handle null.
        synchronized (BleDeviceManager.class) {
            NewBleDeviceApi newBleDeviceApi = (NewBleDeviceApi) DeviceConnectionManager.getConnection(str, 2);
            if (newBleDeviceApi != null) {
                return newBleDeviceApi.getBleClient();
            }
            return null;
        }
    }

    private static void handleState(byte[] bArr, BaseDeviceInfo baseDeviceInfo, ConnectCallback2 connectCallback2) {
        // Decodes the state with the flag false, stores it, marks the device online, and only then
        // calls the callback, so the callback sees updated device info.
        DeviceState d2 = ProtocolCodec.StateDecoder.decode(bArr, false);
        Log.i("BLEConnect", "stateChange............................");
        baseDeviceInfo.setDeviceState(d2);
        baseDeviceInfo.setConnectionStatusBle(BaseDeviceInfo.ConnectionStatusBle.BleOnline);
        connectCallback2.onStateChanged(d2);
    }

    // Runs the function on the open BLE connection of the device, or returns null when there is none.
    private static <T> T withDevice(String str, androidx.arch.core.util.Function<BleDeviceApi, T> function) {
        BleDeviceApi connection = DeviceConnectionManager.getConnection(str, 2);
        if (connection != null) {
            return function.apply(connection);
        }
        return null;
    }

    private static void runOnDevice(String str, androidx.core.util.Consumer<BleDeviceApi> consumer) {
        // DeviceConsumer always returns null, so the result is thrown away. When the device has no
        // open connection, the consumer never runs.
        withDevice(str, new DeviceConsumer(consumer));
    }

    public static void sendData(String str, byte[] bArr) {
        // Fire-and-forget: the write is issued and no response is read.
        runOnDevice(str, bleDeviceApi -> bleDeviceApi.writeControl(bArr));
    }

    public static byte[] sendRequest(String str, byte[] bArr) {
        // Three outcomes: null when no connection is open, an empty array when the synchronous
        // response is null, and otherwise the hex payload decoded to bytes (for example "0A1B"
        // becomes {0x0A, 0x1B}).
        return withDevice(str, bleDeviceApi -> {
            Response<String> sendRequestSync = bleDeviceApi.sendRequestSync(bArr);
            if (sendRequestSync == null) {
                return new byte[0];
            }
            return HexUtil.hexToBytes(sendRequestSync.getPayload());
        });
    }

    public static void sendWithCallbacks(String str, byte[] bArr, androidx.core.util.Consumer<byte[]> onResponse, androidx.core.util.Consumer<Throwable> onError) {
        // When no connection is open, neither onResponse nor onError is ever called, so a caller
        // waiting on them gets no answer.
        runOnDevice(str, bleDeviceApi -> bleDeviceApi.sendControl(bArr, onResponse, onError));
    }

    public static void disconnectDevice(String str) {
        runOnDevice(str, BleDeviceApi::resetDevice);
    }

    public static void startRouterSetup(ActivityBase activityBase, BaseDeviceInfo baseDeviceInfo) {
        // The connectedInfos entry is read first because the device record is deleted from the
        // database and the ConnectionManager in the next two lines. Those deletions happen even
        // when no entry is found.
        BleWifiInfo bleWifiInfo = connectedInfos.get(baseDeviceInfo.getMacAddress());
        DeviceManager.deleteDevice(baseDeviceInfo.getMacAddress(), activityBase);
        ConnectionManager.getCurrent().deleteBleDevice(baseDeviceInfo);
        activityBase.showLoading();
        if (bleWifiInfo != null) {
            // Switch the device to router mode, then read its network info and open the router setup page.
            runOnDevice(baseDeviceInfo.getMacAddress(), bleDeviceApi -> bleDeviceApi.switchNetworkType(0, result -> App.getHandler().postDelayed(() -> bleDeviceApi.getNetworkInfo(networkInfo -> {
                activityBase.dismissLoading();
                Intent intent = new Intent(activityBase, ActivitySettingConnectRouterForBle.class);
                intent.putExtra("configDevice", bleWifiInfo);
                intent.putExtra("BaseDeviceInfo", baseDeviceInfo);
                intent.putExtra("FromSSID", bleWifiInfo.getDeviceName());
                intent.putExtra("MAC_ID", networkInfo.getMACID());
                intent.putExtra("ConnectionError", new ConnectRemoteErrorBean());
                // Request code 3 identifies this page when the result comes back to the activity.
                activityBase.startActivityForResult(intent, 3);
            }, error -> {
                // A failed network info read dismisses loading and shows a message here, as does a
                // failed network type switch below.
                activityBase.dismissLoading();
                Toast.makeText(activityBase, R.string.java_SettingFailed_try_again, Toast.LENGTH_SHORT).show();
            }), 500L), error -> App.getHandler().post(() -> {
                activityBase.dismissLoading();
                Toast.makeText(activityBase, R.string.java_SettingFailed_try_again, Toast.LENGTH_SHORT).show();
            })));
        }
    }
}
