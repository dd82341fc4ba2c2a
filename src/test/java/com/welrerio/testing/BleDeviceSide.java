package com.welrerio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.welrerio.wifi.COMM.ble.discover.BleScanController;
import com.welrerio.wifi.activity.DeviceSetup.ble.BluetoothStateBroadcastReceive;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays a BLE peripheral on Robolectric's Bluetooth shadows: it advertises to the phone's scans,
 * takes the app's GATT connections with the services it offers, hears what the app writes and
 * answers with notifications. GATT events reach the app from the device's own thread, one at a
 * time, as a radio delivers them.
 */
public class BleDeviceSide {
    /** What the device does with a value the app wrote to one of its characteristics. */
    public interface Peer {
        void onWrite(BleDeviceSide device, UUID characteristic, byte[] value);
    }

    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Drops the scan controller and the Bluetooth state receiver that another test's screens left
     * registered on that test's app, so that this test's are made on its own.
     */
    public static void forgetEarlierApps() {
        ReflectionHelpers.setStaticField(BleScanController.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(BluetoothStateBroadcastReceive.class, "busReceiver", null);
        ((Set<?>) ReflectionHelpers.getStaticField(BluetoothStateBroadcastReceive.class, "busSubscribers")).clear();
    }

    public final String address;
    private final Peer peer;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    /** Connection attempts the device turns down (GATT error 133) before it takes one. */
    public volatile int refuse;
    public volatile int connections;
    public volatile int mtu = 23;
    /** The most writes the app had on the air at once, unacknowledged. */
    public volatile int maxInFlight;
    private int inFlight;

    public BleDeviceSide(String address, Peer peer) {
        this.address = address;
        this.peer = peer;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::onConnection);
    }

    /** Offers a service whose first characteristic the app writes and whose second notifies. */
    public BleDeviceSide service(UUID service, UUID write, UUID notify) {
        BluetoothGattService s = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        s.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(notify, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(n);
        services.add(s);
        return this;
    }

    /**
     * Advertises a name and manufacturer data under a company id: running scans whose filters
     * match hear it on the main thread, and scans started later find it.
     */
    public void advertise(String name, int companyId, byte[] data) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(n.length + 1);
        record.write(0x09);
        record.write(n, 0, n.length);
        record.write(data.length + 3);
        record.write(0xFF);
        record.write(companyId);
        record.write(companyId >> 8);
        record.write(data, 0, data.length);
        ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(record.toByteArray()), -50, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (filters == null || filters.isEmpty() || filters.stream().anyMatch(f -> f.matches(result))) {
                ScanCallback callback = scan.scanCallback();
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result));
            }
        }
    }

    /** Notifies value on a characteristic of the linked app. */
    public void notify(UUID characteristic, byte[] value) {
        radio.execute(() -> {
            BluetoothGattCharacteristic c = find(characteristic);
            c.setValue(value);
            app.onCharacteristicChanged(gatt, c);
        });
    }

    /** The device drops the link, as when it goes out of range. */
    public void dropLink() {
        radio.execute(() -> {
            shadowOf(gatt).notifyDisconnection(address);
        });
    }

    /** Runs the main looper, its clock following real time, until done holds. */
    public static void runUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("not done in " + timeoutMs + " ms");
        }
    }

    public boolean isLinked() {
        BluetoothGatt current = gatt;
        return current != null && shadowOf(current).isConnected();
    }

    private BluetoothGattCharacteristic find(UUID characteristic) {
        for (BluetoothGattService s : services) {
            if (s.getCharacteristic(characteristic) != null) {
                return s.getCharacteristic(characteristic);
            }
        }
        throw new IllegalArgumentException("no characteristic " + characteristic);
    }

    private void onConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        services.forEach(shadow::addDiscoverableService);
        services.forEach(s -> s.getCharacteristics().forEach(shadow::allowCharacteristicNotification));
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Relay());
        radio.execute(() -> {
            gatt = newGatt;
            app = appCallback;
            link(newGatt);
        });
    }

    /**
     * A turned-down link that the app does not close is tried again, as Android keeps trying an
     * autoConnect link until the app closes it.
     */
    private void link(BluetoothGatt g) {
        if (shadowOf(g).isClosed() || g != gatt) {
            return;
        }
        if (refuse > 0) {
            refuse--;
            app.onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED);
            radio.schedule(() -> link(g), 300, TimeUnit.MILLISECONDS);
            return;
        }
        connections++;
        shadowOf(g).notifyConnection(address);
    }

    /** Stands between the shadow and the app: GATT events go on from the radio thread. */
    private class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            radio.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            radio.execute(() -> app.onMtuChanged(g, newMtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            radio.execute(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            synchronized (BleDeviceSide.this) {
                maxInFlight = Math.max(maxInFlight, ++inFlight);
            }
            radio.execute(() -> {
                synchronized (BleDeviceSide.this) {
                    inFlight--;
                }
                app.onCharacteristicWrite(g, c, status);
                peer.onWrite(BleDeviceSide.this, c.getUuid(), value);
            });
        }
    }
}
