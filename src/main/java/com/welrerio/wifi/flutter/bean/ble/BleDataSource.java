package com.welrerio.wifi.flutter.bean.ble;

import androidx.lifecycle.MutableLiveData;

import com.welrerio.hagallbjarkan.device.BaseDevice;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The app's BLE state shared by the Flutter plugins: the Flutter data, the BleDevice of each MAC
 * and the one FlutterBleWorker.
 */
public class BleDataSource {

    private static BleDataSource instance;

    public static synchronized BleDataSource getInstance() {
        if (instance == null) {
            instance = new BleDataSource();
        }
        return instance;
    }

    /**
     * Posts the Flutter data after each refreshFlutterData.
     */
    public final MutableLiveData<FlutterAppData> refreshLiveData = new MutableLiveData<>();

    private final FlutterBleWorker bleWorker = new FlutterBleWorker();

    private final Map<String, BleDevice> bleDevices = new HashMap<>();

    /**
     * Null until the first refreshFlutterData. It stays after destroy, as refreshLiveData keeps
     * the value it posted, which observers added later read through this.
     */
    private FlutterAppData flutterAppData;

    private volatile boolean backgroundConnecting = false;

    public FlutterBleWorker getBleWorker() {
        return bleWorker;
    }

    public synchronized FlutterAppData getFlutterAppData() {
        return flutterAppData;
    }

    public boolean isBackgroundConnecting() {
        return backgroundConnecting;
    }

    public void setBackgroundConnecting(boolean backgroundConnecting) {
        this.backgroundConnecting = backgroundConnecting;
    }

    /**
     * Callers name a device by its MAC or by its Flutter id: the MAC is looked up first. Returns
     * null for an unknown device.
     */
    public synchronized BleDevice getBleDevice(String id) {
        BleDevice bleDevice = bleDevices.get(id);
        if (bleDevice != null) {
            return bleDevice;
        }
        for (BleDevice device : bleDevices.values()) {
            if (device.haveDevice() && Objects.equals(device.getFlutterDevice().getId(), id)) {
                return device;
            }
        }
        return null;
    }

    /**
     * Keeps the handlers' latest object for the device's MAC.
     */
    public synchronized void refreshLibData(BaseDevice device) {
        BleDevice bleDevice = bleDevices.get(device.getMacAddress());
        if (bleDevice == null) {
            bleDevices.put(device.getMacAddress(), new BleDevice(null, device));
        } else {
            bleDevice.setLibDevice(device);
        }
    }

    /**
     * Takes new Flutter data: each MAC gets its Flutter device (devices no longer listed lose
     * theirs), the worker syncs its handlers from the old and new data, and refreshLiveData posts.
     */
    public void refreshFlutterData(FlutterAppData data) {
        FlutterAppData old;
        synchronized (this) {
            old = flutterAppData;
            flutterAppData = data;
            for (BleDevice bleDevice : bleDevices.values()) {
                bleDevice.setFlutterDevice(null);
            }
            for (FlutterAppData.FlutterDevice device : data.getDevices()) {
                BleDevice bleDevice = bleDevices.get(device.getMac());
                if (bleDevice == null) {
                    bleDevices.put(device.getMac(), new BleDevice(device, null));
                } else {
                    bleDevice.setFlutterDevice(device);
                }
            }
        }
        bleWorker.syncData(old, data);
        refreshLiveData.postValue(data);
    }

    /**
     * Destroys the worker's board and forgets what its handlers found; the Flutter data stays,
     * and the worker can be initialised again.
     */
    public void destroy() {
        bleWorker.destroyWorker();
        synchronized (this) {
            for (BleDevice bleDevice : bleDevices.values()) {
                bleDevice.setLibDevice(null);
            }
        }
    }
}
