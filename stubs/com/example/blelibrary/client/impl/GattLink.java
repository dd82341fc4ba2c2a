// Stands in for the unserved BLE library com.example.blelibrary: the GATT link and frames both clients use.
package com.example.blelibrary.client.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.blelibrary.client.BleClient;
import com.example.blelibrary.protocol.standard.Response;
import com.google.gson.Gson;

import common.utils.hex.HexUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * One GATT link to a module, shared by GattBleClient and LegacyBleClient. Events, replies and
 * notifications reach the caller on the main thread.
 * <p>
 * The module offers service 0000ff00-0000-1000-8000-00805f9b34fb: the phone writes to its
 * characteristic ff01 (write with response) and hears notifications on ff02. Once the services are
 * found the link asks for the MTU it was given (none for 0, keeping 23), then turns notifications
 * on; only then is it ready.
 * <p>
 * Nothing in the app fixes the bytes; the rule chosen here is:
 * <pre>
 * message: op code (1 byte) | sequence (1) | format (1: 0 JSON text in UTF-8, 1 raw bytes)
 *          | body length (2, big-endian) | body
 * packet:  index (1: the packet's number in its message modulo 128, plus 0x80 on the last) | part
 * </pre>
 * A message is cut into packets of at most MTU - 3 bytes. A request takes the next sequence number
 * from 1 to 255 and the module's reply carries the same number; a frame the phone sends without
 * waiting for a reply carries 0, and so do the messages the module sends by itself, which go to the
 * notify listeners of their op code. A JSON reply body is the payload itself, read with Gson into
 * the Response's type argument; a raw reply body becomes the payload as a hex string.
 */
public class GattLink {
    public static final UUID SERVICE_UUID = UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final int LARGE_MTU = 247;
    public static final int FORMAT_JSON = 0;
    public static final int FORMAT_RAW = 1;
    private static final int DEFAULT_MTU = 23;
    private static final int HEADER_SIZE = 5;
    private static final Gson GSON = new Gson();

    /**
     * Link events, on the main thread.
     */
    public interface Events {
        void onLinkUp();

        void onReady();

        void onLinkDown();
    }

    private static class Pending {
        final ObservableEmitter<Response<Object>> emitter;
        final Type responseType;

        Pending(ObservableEmitter<Response<Object>> emitter, Type responseType) {
            this.emitter = emitter;
            this.responseType = responseType;
        }
    }

    private static class Notify {
        final BleClient.NotifyListener listener;
        final Type responseType;

        Notify(BleClient.NotifyListener listener, Type responseType) {
            this.listener = listener;
            this.responseType = responseType;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Scheduler mainThread = Schedulers.from(mainHandler::post);
    private final Context context;
    private final String address;
    private final int mtu;
    private final Events events;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private boolean autoConnect;
    private boolean ready;
    private int packetSize = DEFAULT_MTU - 3;
    private final ArrayDeque<byte[]> packets = new ArrayDeque<>();
    private boolean writing;
    private int sequence;
    private final Map<Integer, Pending> pending = new HashMap<>();
    private final Map<Integer, List<Notify>> notifyListeners = new HashMap<>();
    private final ByteArrayOutputStream inbound = new ByteArrayOutputStream();
    private int inboundCount;
    private Runnable onDisconnected;

    /**
     * mtu: the MTU to ask for once connected, or 0 to keep the default 23.
     */
    public GattLink(Context context, String address, int mtu, Events events) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.address = address;
        this.mtu = mtu;
        this.events = events;
    }

    /**
     * Does nothing while a link is being made or is up.
     */
    public void connect(boolean autoConnect) {
        synchronized (this) {
            if (gatt != null) {
                return;
            }
            this.autoConnect = autoConnect;
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
            gatt = device.connectGatt(context, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
            if (gatt != null) {
                return;
            }
        }
        // Bluetooth is off: the link could not be made.
        mainHandler.post(events::onLinkDown);
    }

    public synchronized boolean isReady() {
        return ready;
    }

    /**
     * Drops the link and lets the BluetoothGatt go, without a link event. Requests still waiting
     * fail.
     */
    public void close() {
        BluetoothGatt old;
        synchronized (this) {
            old = gatt;
            gatt = null;
            clearLink(new IOException("Link closed."));
        }
        if (old != null) {
            old.disconnect();
            old.close();
        }
    }

    /**
     * Drops the link and emits true once it is down (at once when there is none), or a
     * TimeoutException after 5 s. The link reports onLinkDown as for any drop.
     */
    public Observable<Boolean> disconnect() {
        return Observable.<Boolean>create(emitter -> {
            Runnable done = () -> {
                emitter.onNext(true);
                emitter.onComplete();
            };
            BluetoothGatt current;
            synchronized (this) {
                current = gatt;
                if (current != null) {
                    onDisconnected = done;
                }
            }
            if (current == null) {
                done.run();
            } else {
                current.disconnect();
            }
        }).timeout(5000, TimeUnit.MILLISECONDS).observeOn(mainThread);
    }

    public synchronized void addNotifyListener(int opCode, BleClient.NotifyListener listener, Type responseType) {
        List<Notify> list = notifyListeners.get(opCode);
        if (list == null) {
            list = new ArrayList<>();
            notifyListeners.put(opCode, list);
        }
        list.add(new Notify(listener, responseType));
    }

    /**
     * Writes one frame when subscribed to and emits the reply read as responseType, then completes.
     * Without a ready link it fails at once; without a reply, after timeoutMs.
     */
    public Observable<Response<Object>> request(int opCode, boolean raw, byte[] body, int timeoutMs, Type responseType) {
        return Observable.<Response<Object>>create(emitter -> {
            Pending entry = new Pending(emitter, responseType);
            int seq;
            synchronized (this) {
                seq = nextSequence();
                pending.put(seq, entry);
            }
            emitter.setCancellable(() -> {
                synchronized (GattLink.this) {
                    pending.remove(seq, entry);
                }
            });
            if (!write(opCode, seq, raw, body)) {
                emitter.tryOnError(new IllegalStateException("Not connected."));
            }
        }).timeout(timeoutMs, TimeUnit.MILLISECONDS).observeOn(mainThread);
    }

    /**
     * Writes one frame with sequence 0; false when the link is not ready.
     */
    public boolean send(int opCode, boolean raw, byte[] body) {
        return write(opCode, 0, raw, body);
    }

    private int nextSequence() {
        sequence = sequence % 255 + 1;
        return sequence;
    }

    private synchronized boolean write(int opCode, int seq, boolean raw, byte[] body) {
        if (!ready) {
            return false;
        }
        byte[] message = new byte[HEADER_SIZE + body.length];
        message[0] = (byte) opCode;
        message[1] = (byte) seq;
        message[2] = (byte) (raw ? FORMAT_RAW : FORMAT_JSON);
        message[3] = (byte) (body.length >> 8);
        message[4] = (byte) body.length;
        System.arraycopy(body, 0, message, HEADER_SIZE, body.length);
        int part = packetSize - 1;
        for (int offset = 0, index = 0; offset < message.length; offset += part, index++) {
            int length = Math.min(part, message.length - offset);
            boolean last = offset + length == message.length;
            byte[] packet = new byte[1 + length];
            packet[0] = (byte) ((index % 128) | (last ? 0x80 : 0));
            System.arraycopy(message, offset, packet, 1, length);
            packets.add(packet);
        }
        writeNext();
        return true;
    }

    /**
     * One packet in flight at a time; the next goes when onCharacteristicWrite reports the last.
     */
    @SuppressWarnings("deprecation")
    private synchronized void writeNext() {
        if (writing || packets.isEmpty() || gatt == null) {
            return;
        }
        writing = true;
        writeCharacteristic.setValue(packets.poll());
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            // The rest of this message is lost with it; a request waiting on it times out.
            writing = false;
            packets.clear();
        }
    }

    private void clearLink(Throwable reason) {
        ready = false;
        writing = false;
        packets.clear();
        inbound.reset();
        inboundCount = 0;
        for (Pending entry : pending.values()) {
            entry.emitter.tryOnError(reason);
        }
        pending.clear();
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private Response<Object> toResponse(int format, byte[] body, Type responseType) {
        Type payloadType = responseType instanceof ParameterizedType
                ? ((ParameterizedType) responseType).getActualTypeArguments()[0] : Object.class;
        Object payload = format == FORMAT_RAW ? HexUtil.bytesToHex(body)
                : GSON.fromJson(new String(body, StandardCharsets.UTF_8), payloadType);
        return new Response<>(payload);
    }

    private void receive(byte[] packet) {
        int opCode;
        int format;
        byte[] body;
        Pending reply = null;
        List<Notify> listeners = null;
        synchronized (this) {
            if (packet == null || packet.length == 0) {
                return;
            }
            int index = packet[0] & 0x7F;
            if (index != inboundCount % 128) {
                // A packet was lost: drop the message, and start again if this one begins another.
                inbound.reset();
                inboundCount = 0;
                if (index != 0) {
                    return;
                }
            }
            inbound.write(packet, 1, packet.length - 1);
            inboundCount++;
            if ((packet[0] & 0x80) == 0) {
                return;
            }
            byte[] message = inbound.toByteArray();
            inbound.reset();
            inboundCount = 0;
            if (message.length < HEADER_SIZE
                    || message.length != HEADER_SIZE + (((message[3] & 0xFF) << 8) | (message[4] & 0xFF))) {
                return;
            }
            opCode = message[0] & 0xFF;
            int seq = message[1] & 0xFF;
            format = message[2];
            body = Arrays.copyOfRange(message, HEADER_SIZE, message.length);
            if (seq != 0) {
                reply = pending.remove(seq);
            } else if (notifyListeners.containsKey(opCode)) {
                listeners = new ArrayList<>(notifyListeners.get(opCode));
            }
        }
        if (reply != null) {
            try {
                reply.emitter.onNext(toResponse(format, body, reply.responseType));
                reply.emitter.onComplete();
            } catch (RuntimeException e) {
                reply.emitter.tryOnError(e);
            }
        } else if (listeners != null) {
            for (Notify notify : listeners) {
                try {
                    Response<Object> response = toResponse(format, body, notify.responseType);
                    post(() -> notify.listener.onNotify(opCode, response, null));
                } catch (RuntimeException e) {
                    post(() -> notify.listener.onNotify(opCode, null, e));
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void enableNotifications(BluetoothGatt g) {
        BluetoothGattCharacteristic notify = g.getService(SERVICE_UUID).getCharacteristic(NOTIFY_UUID);
        g.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor descriptor = notify.getDescriptor(CCCD_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        g.writeDescriptor(descriptor);
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            synchronized (GattLink.this) {
                if (g != gatt) {
                    return;
                }
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                post(events::onLinkUp);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Runnable done;
                synchronized (GattLink.this) {
                    clearLink(new IOException("Link down."));
                    done = onDisconnected;
                    onDisconnected = null;
                    // With autoConnect the phone makes the link again by itself, so the
                    // BluetoothGatt is kept.
                    if (!autoConnect) {
                        gatt = null;
                    }
                }
                if (!autoConnect) {
                    g.close();
                }
                post(events::onLinkDown);
                if (done != null) {
                    done.run();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // Not a module of this kind.
                g.disconnect();
                return;
            }
            synchronized (GattLink.this) {
                writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            }
            if (mtu > 0 && g.requestMtu(mtu)) {
                return;
            }
            enableNotifications(g);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (GattLink.this) {
                    packetSize = newMtu - 3;
                }
            }
            enableNotifications(g);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!CCCD_UUID.equals(descriptor.getUuid())) {
                return;
            }
            synchronized (GattLink.this) {
                ready = true;
            }
            post(events::onReady);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (GattLink.this) {
                writing = false;
                writeNext();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
        }
    };
}
