package com.welrerio.wifi.flutter.bean.ble;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.handler.zghb.Result;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;

import common.utils.hex.HexUtil;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The connection manager of the BLE app, built by ConnectionManager.createConnectionManager: its
 * lights are the Flutter side's, reached through BleDataSource's FlutterBleWorker.
 */
public class BleAppConnectionManager extends ConnectionManager {

    private static final String TAG = "BleAppConnectionManager";

    /**
     * A light connected by hand is disconnected this long after the last command sent to it.
     */
    private static final long DISCONNECT_DELAY = 5 * 60 * 1000;

    /**
     * Command and reply type of a request whose reply is JSON {"payload": hex}.
     */
    private static final int REQUEST_CMD_ID = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Map<String, Runnable> disconnectTimers = new HashMap<>();

    /**
     * Starts with the signed-in account's id ("" without one), as ConnectionManager's own init
     * takes it, so that the groups and scenes kept on the phone are found under it, and sets up
     * remote control over MQTT as that init does.
     */
    public BleAppConnectionManager() {
        setUserUniId(AppSettings.getInstance().getUserId());
        initMqtt();
    }

    /**
     * Sends bytes to the BLE light of deviceInfo and waits up to timeout milliseconds for its
     * reply. Returns the bytes of the reply's hex payload, or null when none came. Blocks, so it
     * must not run on the main thread, where the reply is delivered.
     */
    public byte[] sendRequestCommand(BaseDeviceInfo deviceInfo, byte[] data, int timeout) {
        FlutterBleWorker.Command command = new FlutterBleWorker.Command();
        command.cmdId = REQUEST_CMD_ID;
        command.resultId = REQUEST_CMD_ID;
        command.data = data;
        CountDownLatch latch = new CountDownLatch(1);
        byte[][] reply = new byte[1][];
        BleDataSource.getInstance().getBleWorker().request("BLE", deviceInfo.getMacAddress(), command, new Observer<byte[]>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(byte[] bytes) {
                reply[0] = bytes;
                latch.countDown();
            }

            @Override
            public void onError(Throwable e) {
                latch.countDown();
            }

            @Override
            public void onComplete() {
                latch.countDown();
            }
        });
        try {
            if (!latch.await(timeout, TimeUnit.MILLISECONDS) || reply[0] == null || reply[0].length == 0) {
                return null;
            }
        } catch (InterruptedException e) {
            return null;
        }
        Result<String> result = JsonConverter.getGson().fromJson(new String(reply[0], StandardCharsets.UTF_8),
                new TypeToken<Result<String>>() {
                }.getType());
        return result.getPayload() == null ? null : HexUtil.hexToBytes(result.getPayload());
    }

    /**
     * Starts the light's disconnect timer again (DISCONNECT_DELAY); productId is only logged.
     */
    public void disconnectBackgroundTimerReset(int productId, String mac) {
        Log.i(TAG, "disconnect timer reset: " + mac + " product " + productId);
        synchronized (disconnectTimers) {
            Runnable old = disconnectTimers.remove(mac);
            if (old != null) {
                handler.removeCallbacks(old);
            }
            Runnable disconnect = () -> {
                synchronized (disconnectTimers) {
                    disconnectTimers.remove(mac);
                }
                BleDataSource.getInstance().getBleWorker().disconnectBleDevice(mac);
            };
            disconnectTimers.put(mac, disconnect);
            handler.postDelayed(disconnect, DISCONNECT_DELAY);
        }
    }
}
