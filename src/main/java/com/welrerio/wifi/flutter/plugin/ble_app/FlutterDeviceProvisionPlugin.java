/*
 * Bridges a Flutter device-provisioning API to the BLE worker in BleDataSource. startScan empties
 * discoverDevices and starts a worker scan, passing this plugin and scanTimeout; discovered
 * devices arrive through the EventBus handler onDeviceDiscover, which keeps one entry per MAC and
 * pushes the whole list to Flutter as JSON when a new MAC appears. getSearchDeviceInfo and
 * provisionDevice look devices up in that list by MAC, and provisioning keeps its worker
 * subscription in disposable so stopProvisionDevice can cancel it. While an activity is attached,
 * a LiveData observer prunes the list to MACs the app's device data still holds.
 * onAttachedToEngine must run first, because it creates flutterScanResultNotify, which the scan
 * notifications use.
 */
package com.welrerio.wifi.flutter.plugin.ble_app;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.lifecycle.Observer;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.handler.zghb.ProvisionException;
import com.welrerio.hagallbjarkan.handler.zghb.WifiNetworkInfo;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.flutter.bean.ble.FlutterAppData;
import com.welrerio.wifi.flutter.data.DataTransformationToFlutter;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionMessages;
import com.welrerio.wifi.flutter.plugin.ble_app.generate.DeviceProvisionApiSetup;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("CheckResult")
public class FlutterDeviceProvisionPlugin implements DeviceProvisionMessages.DeviceProvisionPlugin, FlutterPlugin, ActivityAware {

    /**
     * Status code sent when a provisioning error is not a ProvisionException.
     */
    private static final int FAILED_CODE_UN_KNOWN = -1;
    /**
     * Status code sent when the requested MAC is not in discoverDevices.
     */
    private static final int FAILED_CODE_DEVICE_NOT_FOUND = -5;
    private static final String TAG = "FlutterDeviceProvision";

    /**
     * Devices found in the current scan, at most one per MAC, because onDeviceDiscover replaces a
     * repeated MAC instead of appending it. startScan and destroy clear it, and dataUpdateObserver
     * prunes it.
     */
    private List<BaseDevice> discoverDevices = new ArrayList<>();
    private ActivityPluginBinding activityPluginBinding;
    /**
     * Subscription of the latest provisionDevice call. Each call overwrites it, so
     * stopProvisionDevice cancels only the most recent one.
     */
    private io.reactivex.rxjava3.disposables.Disposable disposable;
    /**
     * Created in onAttachedToEngine; notifyScanResult and scanTimeout dereference it, so the
     * plugin must be attached to the engine before a scan reports anything.
     */
    private DeviceProvisionMessages.ScanResultNotify flutterScanResultNotify;
    /**
     * The emitted value is ignored. On each refresh this gathers the MACs of the app's known
     * devices and drops every discovered device whose MAC is not among them. For example, if the
     * list holds A and B and the app data holds only B, A is removed.
     */
    private final Observer<Object> dataUpdateObserver = value -> {
        Observable.fromIterable(BleDataSource.getInstance().getFlutterAppData().getDevices())
                .map(FlutterAppData.FlutterDevice::getMac)
                .toList()
                .subscribe(macs -> {
                    // Removing through the iterator avoids the ConcurrentModificationException
                    // that list.remove would raise inside a for-each loop.
                    Iterator<BaseDevice> iterator = discoverDevices.iterator();
                    while (iterator.hasNext()) {
                        if (!macs.contains(iterator.next().getMacAddress())) {
                            iterator.remove();
                        }
                    }
                });
    };

    /**
     * Result with only a status code; provisioning of a NonConnectHBDevice uses it with 0 for
     * success.
     */
    private static DeviceProvisionMessages.ProvisionDeviceResult createResult(int code) {
        DeviceProvisionMessages.ProvisionDeviceResult provisionDeviceResult = new DeviceProvisionMessages.ProvisionDeviceResult();
        provisionDeviceResult.setCode((long) code);
        return provisionDeviceResult;
    }


    private static DeviceProvisionMessages.ProvisionDeviceResult createResult(int code, String message) {
        DeviceProvisionMessages.ProvisionDeviceResult provisionDeviceResult = new DeviceProvisionMessages.ProvisionDeviceResult();
        provisionDeviceResult.setCode((long) code);
        provisionDeviceResult.setMsg(message);
        return provisionDeviceResult;
    }

    /**
     * Each call sends the whole discovered list, not just the new device, with every device
     * converted to its Flutter form and serialised to JSON. The Flutter reply is ignored.
     */
    private void notifyScanResult() {
        Observable.fromIterable(discoverDevices)
                .map(device -> JsonConverter.getInstance().toJson(DataTransformationToFlutter.transFormationFromBaseDevice(device)))
                .toList()
                .subscribe(deviceList -> {
                    DeviceProvisionMessages.NativeSearchDevices nativeSearchDevices = new DeviceProvisionMessages.NativeSearchDevices();
                    nativeSearchDevices.setJson(deviceList);
                    flutterScanResultNotify.scanResult(nativeSearchDevices, __ -> {
                    });
                });
    }

    /**
     * Failures are reported through success(), so Flutter always receives a ProvisionDeviceResult.
     * A ProvisionException keeps its own code and message; any other error becomes -1 with
     * "Unknown error".
     */
    private void onProvisionDeviceError(DeviceProvisionMessages.Result<DeviceProvisionMessages.ProvisionDeviceResult> result, Throwable throwable) {
        result.success(throwable instanceof ProvisionException
                ? createResult(((ProvisionException) throwable).getCode(), throwable.getMessage())
                : createResult(FAILED_CODE_UN_KNOWN, "Unknown error"));
    }

    /**
     * Given to the worker as the scan-timeout handler; it forwards the scan type string to
     * Flutter's onTimeout.
     */
    private void scanTimeout(String type) {
        DeviceProvisionMessages.TimeoutParam timeoutParam = new DeviceProvisionMessages.TimeoutParam();
        timeoutParam.setType(type);
        flutterScanResultNotify.onTimeout(timeoutParam, __ -> {
        });
    }

    /**
     * Runs on engine detach: it empties the discovered list and disposes any pending provisioning
     * subscription.
     */
    public void destroy() {
        discoverDevices.clear();
        stopProvisionDevice();
    }


    @Override
    public void getSearchDeviceInfo(DeviceProvisionMessages.GetSearchDeviceParam searchDeviceParam, DeviceProvisionMessages.Result<DeviceProvisionMessages.NativeSearchDevice> result) {
        // Linear search by MAC, and the first match wins.
        BaseDevice lastDiscoverDevice = null;
        for (BaseDevice device : discoverDevices) {
            if (device.getMacAddress().equals(searchDeviceParam.getMac())) {
                lastDiscoverDevice = device;
                break;
            }
        }
        // An unknown MAC throws a RuntimeException instead of calling result.
        if (lastDiscoverDevice == null) {
            throw new RuntimeException("Device not found!");
        } else {
            DeviceProvisionMessages.NativeSearchDevice nativeSearchDevice = DataTransformationToFlutter.transFormationFromBaseDevice(lastDiscoverDevice);
            result.success(nativeSearchDevice);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.activityPluginBinding = activityPluginBinding;
        // observeForever has no lifecycle owner, so the observer stays registered until
        // onDetachedFromActivity removes it.
        BleDataSource.getInstance().refreshLiveData.observeForever(dataUpdateObserver);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // The notifier is created only once, so a later engine attach keeps the messenger from the
        // first binding while the API is registered again on the new one.
        if (flutterScanResultNotify == null) {
            flutterScanResultNotify = new DeviceProvisionMessages.ScanResultNotify(flutterPluginBinding.getBinaryMessenger());
        }
        DeviceProvisionApiSetup.setUp(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromActivity() {
        BleDataSource.getInstance().refreshLiveData.removeObserver(dataUpdateObserver);
    }

    /**
     * A detach for a configuration change leaves the observer registered, and the reattach below
     * adds nothing, so exactly one registration survives a rotation.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding b) {
        destroy();
    }

    /**
     * Runs on the main thread through EventBus. A new MAC is appended and triggers
     * notifyScanResult. A repeated MAC replaces the stored object in place without notifying
     * Flutter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceDiscover(BaseDevice device) {
        BaseDevice lastDiscoverDevice = null;
        for (BaseDevice device1 : discoverDevices) {
            if (device1.getMacAddress().equals(device.getMacAddress())) {
                lastDiscoverDevice = device1;
                break;
            }
        }
        if (lastDiscoverDevice == null) {
            discoverDevices.add(device);
            notifyScanResult();
        } else {
            discoverDevices.set(discoverDevices.indexOf(lastDiscoverDevice), device);
        }
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void provisionDevice(DeviceProvisionMessages.ProvisionParam param, DeviceProvisionMessages.Result<DeviceProvisionMessages.ProvisionDeviceResult> result) {
        // Same MAC lookup as getSearchDeviceInfo, but a miss is reported through result instead of
        // thrown.
        BaseDevice provisionDevice = null;
        for (BaseDevice device : discoverDevices) {
            if (device.getMacAddress().equals(param.getDeviceMac())) {
                provisionDevice = device;
                break;
            }
        }
        if (provisionDevice == null) {
            // A missing device gives code -5 with "Device not found!".
            result.success(createResult(FAILED_CODE_DEVICE_NOT_FOUND, "Device not found!"));
            return;
        }
        // ZGHB devices get no extra provisioning data. On success they reply with code 0 and the
        // WifiNetworkInfo, as JSON, in msg.
        if (provisionDevice instanceof ZGHBDevice) {
            final BaseDevice targetDevice = provisionDevice;
            BleDataSource.getInstance().getBleWorker().provisionDevice(targetDevice, null, new io.reactivex.rxjava3.core.Observer<WifiNetworkInfo>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable error) {
                    onProvisionDeviceError(result, error);
                }

                @Override
                public void onNext(WifiNetworkInfo wifiNetworkInfo) {
                    DeviceProvisionMessages.ProvisionDeviceResult provisionDeviceResult = new DeviceProvisionMessages.ProvisionDeviceResult();
                    provisionDeviceResult.setCode(0L);
                    provisionDeviceResult.setMsg(JsonConverter.getInstance().toJson(wifiNetworkInfo));
                    result.success(provisionDeviceResult);
                }

                @Override
                public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                    // The subscription is stored so that stopProvisionDevice or destroy can
                    // dispose it.
                    disposable = d;
                }
            });

        } else if (provisionDevice instanceof NonConnectHBDevice) {
            // Only networkId is copied from provisionData, and any other key is dropped. If the
            // key is absent, null is stored under networkId.
            Map<String, Object> data = new HashMap<>();
            data.put("networkId", param.getProvisionData().get("networkId"));
            final BaseDevice targetDevice = provisionDevice;
            BleDataSource.getInstance().getBleWorker().provisionDevice(targetDevice, data, new io.reactivex.rxjava3.core.Observer<NonConnectHBDevice>() {
                @Override
                public void onComplete() {

                }

                @Override
                public void onError(Throwable error) {
                    onProvisionDeviceError(result, error);
                }

                @Override
                public void onNext(NonConnectHBDevice device) {
                    // Success carries code 0 and no message.
                    result.success(createResult(0));
                }

                @Override
                public void onSubscribe(io.reactivex.rxjava3.disposables.Disposable d) {
                    disposable = d;
                }
            });
        } else {
            // Any other device subclass throws instead of replying.
            throw new RuntimeException("unKnown device : " + provisionDevice.getMacAddress());
        }

    }

    @Override
    public void startScan(DeviceProvisionMessages.ScanParam param) {
        Log.i(TAG, "startScan");
        String type = param.getType();
        discoverDevices.clear();
        // The timeout is converted by toString and then parseInt, which throws
        // NumberFormatException if its text is not a plain int, for example a value above
        // 2147483647.
        BleDataSource.getInstance().getBleWorker().startScan(Integer.parseInt(param.getTimeout().toString()), type, this, this::scanTimeout);

    }

    @Override
    public void stopProvisionDevice() {
        // The null check makes repeated calls harmless, and clearing the field prevents a second
        // dispose of the same subscription.
        if (disposable != null) {
            disposable.dispose();
            disposable = null;
        }
    }

    @Override
    public void stopScan() {
        Log.i(TAG, "stopScan");
        BleDataSource.getInstance().getBleWorker().stopScan();
    }
}
