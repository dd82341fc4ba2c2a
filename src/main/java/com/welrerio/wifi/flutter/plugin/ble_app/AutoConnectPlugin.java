/*
 * Serves the Flutter auto-connect channel. connect looks a device up by MAC in BleDataSource and
 * answers at once when the device is missing, is already connected or another connect is pending;
 * otherwise it starts a worker connect whose callback replies on the main thread.
 * currentConnectingInfo is the shared state: it is set while a worker connect runs, blocks further
 * connects, and is what getCurrentConnectingInfo reports. The other calls forward disconnects,
 * cached auto-connect data and the background-connecting flag to BleDataSource, and cancelConnect
 * relaunches the Flutter activity with a cancel extra.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.arch.core.util.Function;
import androidx.core.os.HandlerCompat;

import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.BleDevice;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.AutoConnectMessageHandlers;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.AutoConnectMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class AutoConnectPlugin
        implements FlutterPlugin, AutoConnectMessages.AutoConnectPlugin, ActivityAware {

    /**
     * Completes one pending Flutter call by setting the success flag and replying. Reply
     * exceptions are printed and swallowed, and null is returned only so the method fits
     * Function<Boolean, Void>.
     */
    static Void notifyConnectResult(AutoConnectMessages.ConnectResult connectResult, AutoConnectMessages.Result<AutoConnectMessages.ConnectResult> result,Boolean v) {
        try {
            connectResult.setSuccess(v);
            result.success(connectResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * createAsync posts are not held back by display sync barriers; worker callbacks reply through
     * this main-thread handler.
     */
    private final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
    private ActivityPluginBinding activityPluginBinding;
    /**
     * Non-null only while a worker connect is in flight.
     */
    private ConnectingInfo currentConnectingInfo;

    @Override
    public void cancelConnect() {
        // Relaunches WelrerioBleFlutterActivity with the extra "cancelConnect". This needs an
        // attached activity, because activityPluginBinding is null after onDetachedFromActivity.
        Intent intent = new Intent(activityPluginBinding.getActivity(),
                WelrerioBleFlutterActivity.class);
        intent.putExtra("AutoConnectPluginResult", "cancelConnect");
        activityPluginBinding.getActivity().startActivity(intent);
    }

    @Override
    public void connect(AutoConnectMessages.ConnectParams connectParams,
                        AutoConnectMessages.Result<AutoConnectMessages.ConnectResult> result) {
        AutoConnectMessages.ConnectResult connectResult = new AutoConnectMessages.ConnectResult();
        Function<Boolean, Void> callResult = v -> notifyConnectResult(connectResult, result,v);
        Boolean success;
        BleDevice bleDevice =BleDataSource.getInstance().getBleDevice(connectParams.getMac());
        // All three checks must pass to attempt a connect; otherwise the reply is false, e.g. a
        // second connect while the first is running gets false at once.
        if (currentConnectingInfo==null
                && bleDevice != null
                && bleDevice.getLibDevice() != null) {
            // An already connected device is reported as a successful connect
            if (bleDevice.getLibDevice().isStatus() == Status.CONNECTED) {
                success = true;
            } else {
                try {
                    // Set before the worker starts, so later connect calls and
                    // getCurrentConnectingInfo see the pending MAC.
                    currentConnectingInfo = new ConnectingInfo();
                    currentConnectingInfo.mac = connectParams.getMac();

                    BleDataSource.getInstance().getBleWorker().connectDevice(
                            (ZGHBDevice) bleDevice.getLibDevice(),
                            v -> {
                                // Cleared before the reply is posted, so Flutter may start a new
                                // connect as soon as it sees this result.
                                currentConnectingInfo = null;
                                handler.post(() -> callResult.apply(v));
                                return null;
                            }
                    );
                    // The reply comes later from the worker callback, so the synchronous reply at
                    // the end is skipped.
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    currentConnectingInfo = null;
                    handler.post(() -> callResult.apply(false));
                    return;
                }
            }
        } else {
            success = false;
        }
        // Reached only for the already-connected (true) and rejected (false) cases, replying on
        // the calling thread.
        callResult.apply(success);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void disconnect(AutoConnectMessages.ConnectParams connectParams) {
        BleDataSource.getInstance().getBleWorker().disconnectBleDevice(connectParams.getMac());
    }

    @Override
    public void getCurrentConnectingInfo(AutoConnectMessages.Result<AutoConnectMessages.ConnectInfo> result) {
        AutoConnectMessages.ConnectInfo connectInfo = new AutoConnectMessages.ConnectInfo();
        // Reads the field once so the null check and the mac read use the same object even if a
        // callback clears the field in between.
        ConnectingInfo currentConnectingInfo = this.currentConnectingInfo;
        connectInfo.setMac(currentConnectingInfo == null ? null : currentConnectingInfo.mac);
        result.success(connectInfo);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        this.activityPluginBinding = activityPluginBinding;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        AutoConnectMessageHandlers.setUp(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromActivity() {
        activityPluginBinding = null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // Drops pending result posts; a connect finishing after this sends no reply.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.activityPluginBinding = binding;
    }

    @Override
    public void setAutoConnectCacheData(AutoConnectMessages.AutoConnectCacheData autoConnectCacheData) {
        BleDevice bleDevice = BleDataSource.getInstance().getBleDevice(autoConnectCacheData.getId());
        if (bleDevice != null){
            // An unknown id is ignored. The version is turned into text and parsed, e.g. 3 becomes
            // "3" then 3; text outside the int range throws NumberFormatException.
            bleDevice.setAutoConnectCacheData(new FlutterAppData.AutoConnectCacheData(
                    Integer.parseInt(autoConnectCacheData.getVersion().toString()),
                    autoConnectCacheData.getStateHex()
            ));
        }
    }

    @Override
    public void setIsBackgroundConnecting(AutoConnectMessages.SetIsBackgroundConnectingParams params) {
        BleDataSource.getInstance().setBackgroundConnecting(params.getIsConnecting());
    }

    static class ConnectingInfo {
        String mac;
    }
}
