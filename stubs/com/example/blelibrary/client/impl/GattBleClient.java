// Stands in for the unserved BLE library com.example.blelibrary: the standard-protocol client.
package com.example.blelibrary.client.impl;

import android.content.Context;

import com.example.blelibrary.client.BleClient;
import com.example.blelibrary.client.listener.ConnectionListener;
import com.example.blelibrary.protocol.standard.Response;

import io.reactivex.rxjava3.core.Observable;

import java.lang.reflect.Type;

/**
 * A BleClient over one GattLink to the module at a Bluetooth address; it asks for an MTU of 247.
 */
public class GattBleClient implements BleClient {
    private final GattLink link;
    private volatile ConnectionListener listener;

    public GattBleClient(Context context, String address) {
        link = new GattLink(context, address, GattLink.LARGE_MTU, new GattLink.Events() {
            @Override
            public void onLinkUp() {
            }

            @Override
            public void onReady() {
                ConnectionListener current = listener;
                if (current != null) {
                    current.onConnected();
                }
            }

            @Override
            public void onLinkDown() {
                ConnectionListener current = listener;
                if (current != null) {
                    current.onDisconnect();
                }
            }
        });
    }

    @Override
    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void connect(boolean autoConnect) {
        link.connect(autoConnect);
    }

    @Override
    public void disconnect() {
        link.close();
    }

    @Override
    public boolean isConnected() {
        return link.isReady();
    }

    @Override
    public void addNotifyListener(int opCode, NotifyListener listener, Type responseType) {
        link.addNotifyListener(opCode, listener, responseType);
    }

    @Override
    public Observable<Response<Object>> request(int opCode, boolean raw, byte[] body, int timeoutMs, Type responseType) {
        return link.request(opCode, raw, body, timeoutMs, responseType);
    }

    @Override
    public void send(int opCode, boolean raw, byte[] body) {
        link.send(opCode, raw, body);
    }
}
