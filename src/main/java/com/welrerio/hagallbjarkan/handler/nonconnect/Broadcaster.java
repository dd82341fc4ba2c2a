package com.welrerio.hagallbjarkan.handler.nonconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.utils.ByteUtil;

/**
 * Puts the phone's frames to non-connect lights on air: each frame is advertised as
 * manufacturer-specific data under COMPANY_ID, non-connectable, for a given time. The byte after
 * the company id names the kind of frame, as in the lights' own advertisements:
 * <pre>
 * control   [0] 0x03, [1..4] networkId, [5..8] meshAddress (bit 31 set: a group address),
 *           [9] sn, [10] opcode, [11..] data
 * provision [0] 0x04, [1..4] networkId, [5..10] the light's MAC, [11] sn
 * </pre>
 * Numbers are high byte first. A legacy advertisement holds 31 bytes, so a control frame carries
 * at most 14 bytes of data.
 */
class Broadcaster {

    static final int COMPANY_ID = 0xFFFF;

    static final int KIND_CONTROL = 0x03;

    static final int KIND_PROVISION = 0x04;

    private static final String TAG = Broadcaster.class.getName();

    private BluetoothLeAdvertiser advertiser;

    private AdvertiseCallback onAir;

    private int sn = 0;

    /**
     * The next frame sequence number, 0 to 255 and round again.
     */
    synchronized byte nextSn() {
        sn = (sn + 1) & 0xFF;
        return (byte) sn;
    }

    /**
     * Replaces the frame on air with this one for duration milliseconds. Returns false when the
     * phone cannot advertise.
     */
    synchronized boolean send(Context context, byte[] frame, int duration) {
        stop();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        advertiser = adapter == null ? null : adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return false;
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .setTimeout(duration)
                .build();
        AdvertiseData data = new AdvertiseData.Builder().addManufacturerData(COMPANY_ID, frame).build();
        onAir = new AdvertiseCallback() {
            @Override
            public void onStartFailure(int errorCode) {
                Log.w(TAG, "advertise failed: " + errorCode);
            }
        };
        advertiser.startAdvertising(settings, data, onAir);
        return true;
    }

    synchronized void stop() {
        if (advertiser != null && onAir != null) {
            advertiser.stopAdvertising(onAir);
        }
        onAir = null;
    }

    static void putInt(byte[] frame, int offset, int value) {
        System.arraycopy(ByteUtil.toBytes(value), 0, frame, offset, 4);
    }
}
