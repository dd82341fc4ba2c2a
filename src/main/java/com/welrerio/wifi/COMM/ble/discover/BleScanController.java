/*
 * Runs one shared BLE scanner for three discoverers: whitelist, list page and add page. Each scan
 * result is given to all three, and each one filters by its own running flag. The scanner starts
 * when the first discoverer starts and stops once none is running. When Bluetooth is not ready,
 * the start is deferred through pendingStart and retried on the next activity resume or Bluetooth
 * state event. Timers stop the whitelist and list scans after the number of seconds given. The
 * constructor registers for Bluetooth state events and activity lifecycle callbacks, and destroy
 * removes both.
 */
package com.welrerio.wifi.COMM.ble.discover;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.example.blelibrary.scan.BleScanner;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.LwlEventBus.Subscribe;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.activity.DeviceSetup.ble.BluetoothStateBroadcastReceive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleScanController implements Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile BleScanController INSTANCE;
    private Timer addTimer;
    private Timer listTimer;
    private BleScanner scanner;
    /**
     * True from startScanNow until stopScanIfIdle. onBluetoothState reads it to decide whether to
     * restart the scanner.
     */
    private final AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Set when a start was wanted but Bluetooth was not ready. It is cleared when the deferred
     * start runs or when all scans stop.
     */
    private final AtomicBoolean pendingStart = new AtomicBoolean(false);
    WhitelistDiscoverer whitelistDiscoverer = new WhitelistDiscoverer();
    ListPageDiscoverer listPageDiscoverer = new ListPageDiscoverer();
    AddPageDiscoverer addPageDiscoverer = new AddPageDiscoverer();

    public BleScanController() {
        BleScanner bleScanner = new BleScanner();
        this.scanner = bleScanner;
        bleScanner.setCallback(new BleScanner.ScanCallback() {
            @Override
            public void onScanFailed(int i) {
            }

            @Override
            public void onScanResult(LEDNetWFDevice lEDNetWFDevice) {
                // Every advert reaches all three discoverers; a stopped discoverer drops it in
                // isFiltered.
                BleScanController.this.whitelistDiscoverer.onWhitelistDeviceFound(lEDNetWFDevice);
                BleScanController.this.listPageDiscoverer.onDeviceFound(lEDNetWFDevice);
                BleScanController.this.addPageDiscoverer.onDeviceFound(lEDNetWFDevice);
            }
        });
        // Paired with the unregister call in destroy.
        BluetoothStateBroadcastReceive.register(this);
        App.getInstance().registerActivityLifecycleCallbacks(this);
    }

    public static BleScanController getInstance() {
        // The second null check inside the lock stops two threads from each building a controller.
        if (INSTANCE == null) {
            synchronized (BleScanController.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BleScanController();
                }
            }
        }
        return INSTANCE;
    }

    // Plain Wi-Fi results come first, BLE results after them.
    private ArrayList<WifiInfo> toSortedList(HashMap<String, DeviceDiscoverer.ResultEntry> hashMap) {
        ArrayList<WifiInfo> arrayList = new ArrayList<>();
        for (DeviceDiscoverer.ResultEntry resultEntry : hashMap.values()) {
            arrayList.add(resultEntry.toWifiInfo());
        }
        // Non-BLE entries sort before BleWifiInfo entries. Collections.sort is stable, so within
        // each group the order follows the HashMap iteration order.
        Collections.sort(arrayList, (wifiInfo, wifiInfo2) -> {
            boolean isBle = wifiInfo instanceof BleWifiInfo;
            if (isBle && !(wifiInfo2 instanceof BleWifiInfo)) {
                return 1;
            }
            if (wifiInfo2 instanceof BleWifiInfo && !isBle) {
                return -1;
            }
            return 0;
        });
        return arrayList;
    }

    private void startScanNow() {
        this.scanner.startScan(App.getInstance());
        Log.i("TestDeviceScan", "Scan:on");
        this.scanning.set(true);
    }

    // Starts the shared scan only for the first active discoverer; without Bluetooth it is deferred until resume.
    private void tryStartScan() {
        // Callers must run this before starting their own discoverer; otherwise that discoverer
        // already counts as running and the scanner is never started.
        if (this.whitelistDiscoverer.isRunning() || this.listPageDiscoverer.isRunning() || this.addPageDiscoverer.isRunning()) {
            return;
        }
        if (!isBluetoothReady()) {
            this.pendingStart.set(true);
        } else {
            startScanNow();
        }
    }

    private void stopScanIfIdle() {
        if (this.whitelistDiscoverer.isRunning() || this.listPageDiscoverer.isRunning() || this.addPageDiscoverer.isRunning()) {
            return;
        }
        this.scanner.stopScan(App.getInstance());
        Log.i("TestDeviceScan", "Scan:stop");
        this.scanning.set(false);
        // Clearing pendingStart stops a deferred start from firing on a later resume after every
        // discoverer has stopped.
        this.pendingStart.set(false);
    }

    public boolean isBluetoothReady() {
        // From API 31 the runtime Bluetooth permissions apply, and 0 is
        // PackageManager.PERMISSION_GRANTED. If either permission is missing this returns
        // false.
        if (Build.VERSION.SDK_INT >= 31) {
            boolean z = ContextCompat.checkSelfPermission(App.getInstance(), "android.permission.BLUETOOTH_SCAN") == 0;
            boolean z2 = ContextCompat.checkSelfPermission(App.getInstance(), "android.permission.BLUETOOTH_CONNECT") == 0;
            if (!z || !z2) {
                return false;
            }
        }
        // At every API level, the default adapter must also exist and be enabled.
        return BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public ArrayList<WifiInfo> getBleWifiList() {
        // Each call builds a new sorted list from the add-page results.
        return toSortedList(this.addPageDiscoverer.results);
    }

    public ArrayList<WifiInfo> getWifiList() {
        // The list-page discoverer ignores Wi-Fi results, so this list holds only BLE entries.
        return toSortedList(this.listPageDiscoverer.results);
    }

    public void setListener(WhitelistDiscoverer.ResultListener resultListener) {
        this.whitelistDiscoverer.setListener(resultListener);
    }

    public void startScan(int i, List<String> list) {
        Timer timer = this.listTimer;
        if (timer != null) {
            timer.cancel();
            this.listTimer = null;
        }
        // Any earlier whitelist stop is cancelled so it cannot cut the new run short. With i = 30,
        // the stop runs 30000 ms later on the Timer thread.
        Timer timer2 = new Timer();
        this.listTimer = timer2;
        timer2.schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                BleScanController.this.stopWhitelistScan();
            }
        }, i * 1000);
        // The whitelist is set before the discoverer starts, so the first matches are checked
        // against the new list.
        startWhitelistScan(list);
    }

    public synchronized void startWhitelistScan(List<String> list) {
        this.whitelistDiscoverer.setWhitelist(list);
        tryStartScan();
        this.whitelistDiscoverer.start();
    }

    /**
     * No timer is set; the add scan runs until stopAddScan or destroy.
     */
    public synchronized void startAddScan() {
        tryStartScan();
        this.addPageDiscoverer.start();
    }

    public void startListScan(int i) {
        // addTimer holds the stop timer for the list scan. Starting a new list scan cancels the
        // pending stop of the previous one.
        Timer timer = this.addTimer;
        if (timer != null) {
            timer.cancel();
            this.addTimer = null;
        }
        Timer timer2 = new Timer();
        this.addTimer = timer2;
        timer2.schedule(new TimerTask() {
            @Override // java.util.TimerTask, java.lang.Runnable
            public void run() {
                BleScanController.this.stopListScan();
            }
        }, i * 1000L);
        tryStartScan();
        this.listPageDiscoverer.start();
    }

    public synchronized void stopWhitelistScan() {
        this.whitelistDiscoverer.stop();
        stopScanIfIdle();
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityDestroyed(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityPaused(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityResumed(Activity activity) {
        // Only a start deferred by tryStartScan or onBluetoothState is resumed, and only once
        // Bluetooth is ready.
        if (isBluetoothReady() && this.pendingStart.get()) {
            this.pendingStart.set(false);
            startScanNow();
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStarted(Activity activity) {
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public void onActivityStopped(Activity activity) {
    }

    @Subscribe
    public void onBluetoothState(BluetoothStateBroadcastReceive.BluetoothState bluetoothState) {
        if (bluetoothState == BluetoothStateBroadcastReceive.BluetoothState.TURN_OFF) {
            // scanning is left true, so a later non-off state event restarts the scanner.
            this.scanner.stopScan(App.getInstance());
        } else if (this.scanning.get()) {
            if (!isBluetoothReady()) {
                // If the adapter is on but permissions are missing, the start waits for the next
                // activity resume.
                this.pendingStart.set(true);
            } else {
                this.scanner.startScan(App.getInstance());
            }
        }
    }

    public void stopAddScan() {
        this.addPageDiscoverer.stop();
        stopScanIfIdle();
    }

    public synchronized void stopListScan() {
        this.listPageDiscoverer.stop();
        stopScanIfIdle();
    }

    /**
     * Stops every scan and scheduled stop, drops the Bluetooth state and activity lifecycle
     * registrations made by the constructor, and forgets the instance, so the next getInstance()
     * builds a new controller.
     */
    public void destroy() {
        // Timers are cancelled first so that no scheduled stop fires on a destroyed controller.
        if (this.addTimer != null) {
            this.addTimer.cancel();
            this.addTimer = null;
        }
        if (this.listTimer != null) {
            this.listTimer.cancel();
            this.listTimer = null;
        }
        this.whitelistDiscoverer.stop();
        this.listPageDiscoverer.stop();
        this.addPageDiscoverer.stop();
        // With all three discoverers stopped, this always stops the scanner.
        stopScanIfIdle();
        BluetoothStateBroadcastReceive.unregister(this);
        App.getInstance().unregisterActivityLifecycleCallbacks(this);
        synchronized (BleScanController.class) {
            // An instance that has already been replaced does not clear the newer one.
            if (INSTANCE == this) {
                INSTANCE = null;
            }
        }
    }
}
