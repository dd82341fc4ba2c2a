// Stands in for the unserved BLE library com.example.blelibrary: finds modules by their advertisements.
package com.example.blelibrary.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Scans with BluetoothLeScanner (low latency) for advertisements that carry manufacturer data under
 * {@link LEDNetWFDevice#MANUFACTURER_ID}, and hands each module read from them to the callback, on
 * the main thread, as often as it is heard.
 */
public class BleScanner {
    public interface ScanCallback {
        void onScanFailed(int errorCode);

        void onScanResult(LEDNetWFDevice device);
    }

    private ScanCallback callback;

    private final android.bluetooth.le.ScanCallback scanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            deliver(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                deliver(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            ScanCallback current = callback;
            if (current != null) {
                current.onScanFailed(errorCode);
            }
        }
    };

    public void setCallback(ScanCallback callback) {
        this.callback = callback;
    }

    /**
     * With Bluetooth off the callback hears onScanFailed(SCAN_FAILED_INTERNAL_ERROR).
     */
    public void startScan(Context context) {
        BluetoothLeScanner scanner = getScanner(context);
        if (scanner == null) {
            scanCallback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
            return;
        }
        ScanFilter filter = new ScanFilter.Builder().setManufacturerData(LEDNetWFDevice.MANUFACTURER_ID, new byte[0]).build();
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        scanner.startScan(Collections.singletonList(filter), settings, scanCallback);
    }

    /**
     * Nothing to stop while Bluetooth is off.
     */
    public void stopScan(Context context) {
        BluetoothLeScanner scanner = getScanner(context);
        if (scanner != null) {
            scanner.stopScan(scanCallback);
        }
    }

    private BluetoothLeScanner getScanner(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    private void deliver(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        ScanCallback current = callback;
        if (record == null || current == null) {
            return;
        }
        LEDNetWFDevice device = LEDNetWFDevice.parse(record.getDeviceName(), result.getDevice().getAddress(),
                record.getManufacturerSpecificData(LEDNetWFDevice.MANUFACTURER_ID));
        if (device != null) {
            current.onScanResult(device);
        }
    }
}
