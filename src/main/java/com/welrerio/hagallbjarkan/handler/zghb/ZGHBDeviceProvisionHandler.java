/*
 * Reports each advertisement parsed as a ZGHBDevice. provisionDevice runs on the io scheduler and
 * works in a fixed order. It opens a GATT connection with notifications on Service.READ_UUID and a
 * ZGHBReceiveCallback that rebuilds frames and dispatches them to this handler's subscribers. It
 * blocks until the link is up or closed, then subscribes to NETWORK_INFO replies before writing
 * the request. It waits at most REPLY_TIMEOUT for the reply, decodes the JSON, and emits the
 * network. Cleanup in the finally block unsubscribes and disconnects on every path past the
 * subscription.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;

import io.reactivex.rxjava3.core.Observable;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Finds ZG GATT lights not yet added, and provisions one: connects to it, asks for its Wi-Fi
 * network (command NETWORK_INFO, no data) and reads the reply of that type, UTF-8 JSON
 * {"payload": {"ssid": ..., "ip": ...}}.
 */
public class ZGHBDeviceProvisionHandler extends ProvisionHandler {

    public static final byte NETWORK_INFO = 0x0D;

    private static final long REPLY_TIMEOUT = 5000;

    public ZGHBDeviceProvisionHandler(List<String> macAddresses) {
        super(macAddresses);
    }

    @Override
    public boolean onFilter(byte[] bytes, ScanResult scanResult) {
        return report(ZGHBDevice.newDevice(bytes, scanResult));
    }

    /**
     * Emits the network and completes, or fails with a ProvisionException. The link is closed at
     * the end and on dispose.
     */
    public Observable<WifiNetworkInfo> provisionDevice(Context context, ZGHBDevice device) {
        return RxJavaUtils.create(emitter -> {
            // Completed by whichever of onConnected or onClose fires first. A later close does not
            // change a true already set.
            ResultFuture<Boolean> connected = new ResultFuture<>();
            HBConnection connection = new HBConnectionImpl();
            connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
            connection.setReceiveCallback(new ZGHBReceiveCallback(device, this));
            connection.setConnectCallback(new ConnectCallback() {
                @Override
                public void onClose() {
                    connected.setValue(false);
                }

                @Override
                public void onConnected() {
                    connected.setValue(true);
                }

                @Override
                public void onConnecting() {
                }

                @Override
                public void onDisconnected() {
                }
            });
            // Disposing the observable disconnects the link while the source may still be waiting.
            emitter.setCancellable(connection::disconnect);
            connection.connect(context, true, 1, device.getResult().getDevice());
            // The untimed getValue waits until one of the two callbacks fires.
            if (!connected.getValue()) {
                emitter.onError(new ProvisionException(ProvisionException.CONNECT_FAILED, "Connect failed."));
                return;
            }
            ResultFuture<byte[]> reply = new ResultFuture<>();
            // The callback passes the sending device as from, so only this device's reply
            // completes the future.
            Subscriber subscriber = (type, payload, from) -> {
                if (device.equals(from)) {
                    reply.setValue(payload);
                }
            };
            // Subscribed before the write, so a reply that comes back at once is not missed.
            subscribe(NETWORK_INFO, subscriber);
            try {
                // Null data gives a single packet of just the 4-byte header, written with sequence
                // 0 and no write response.
                if (!ZGHBWriteUtils.write((byte) 0, NETWORK_INFO, null, connection, false)) {
                    emitter.onError(new ProvisionException(ProvisionException.CONNECT_FAILED, "Write failed."));
                    return;
                }
                byte[] payload;
                try {
                    payload = reply.getValue(REPLY_TIMEOUT);
                } catch (RuntimeException e) {
                    emitter.onError(new ProvisionException(ProvisionException.TIMEOUT, "No reply."));
                    return;
                }
                Result<WifiNetworkInfo> result = new Gson().fromJson(new String(payload, StandardCharsets.UTF_8),
                        new TypeToken<Result<WifiNetworkInfo>>() {
                        }.getType());
                emitter.onNext(result.getPayload());
                emitter.onComplete();
            } finally {
                // Removing the subscriber stops later NETWORK_INFO frames from reaching a future
                // nobody waits on.
                unSubscribe(subscriber);
                connection.disconnect();
            }
        });
    }
}
