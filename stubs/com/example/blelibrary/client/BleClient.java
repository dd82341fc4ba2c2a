// Stands in for the unserved BLE library com.example.blelibrary: a client of a module's GATT link.
package com.example.blelibrary.client;

import com.example.blelibrary.client.listener.ConnectionListener;
import com.example.blelibrary.protocol.standard.Response;

import io.reactivex.rxjava3.core.Observable;

import java.lang.reflect.Type;

/**
 * The frames and their rules are those of GattLink.
 */
public interface BleClient {
    /**
     * Hears the module's own messages of one op code. On the main thread, with the message read
     * as a Response of the type given, or with the error that reading it gave.
     */
    interface NotifyListener {
        void onNotify(int opCode, Object response, Throwable error);
    }

    void setConnectionListener(ConnectionListener listener);

    /**
     * With autoConnect the phone keeps the link and makes it again whenever the module is in
     * range (BluetoothDevice.connectGatt's autoConnect).
     */
    void connect(boolean autoConnect);

    /**
     * Drops the link and lets it go; the client is not used again after this.
     */
    void disconnect();

    /**
     * True while the link is ready for requests.
     */
    boolean isConnected();

    void addNotifyListener(int opCode, NotifyListener listener, Type responseType);

    /**
     * Sends one frame when subscribed to and emits the module's reply, read as responseType (a
     * Response of some T), or a TimeoutException after timeoutMs.
     */
    Observable<Response<Object>> request(int opCode, boolean raw, byte[] body, int timeoutMs, Type responseType);

    /**
     * Sends one frame and waits for nothing; without a link it is dropped.
     */
    void send(int opCode, boolean raw, byte[] body);
}
