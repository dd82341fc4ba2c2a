// Stands in for the unserved BLE library com.example.blelibrary: the client for legacy modules.
package com.example.blelibrary;

import android.content.Context;

import com.example.blelibrary.client.impl.GattLink;
import com.example.blelibrary.protocol.ConfigureParams;
import com.example.blelibrary.protocol.OldBLERouterWifiInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Request;
import com.example.blelibrary.protocol.standard.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.core.Observable;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * A legacy module over one GattLink, with the same frames as GattBleClient; every payload goes
 * out as JSON. Modules of BLE version 2 and later get an MTU of 247, older ones keep 23. Besides
 * the op codes the caller gives, op 5 sets the router (the module answers once its join has
 * ended, so it is given 60 s) and op 6 reads the Wi-Fi list (10 s).
 */
public class LegacyBleClient {
    private static final int OP_CONFIGURE = 5;
    private static final int OP_WIFI_LIST = 6;
    private static final int CONFIGURE_TIMEOUT_MS = 60 * 1000;
    private static final int WIFI_LIST_TIMEOUT_MS = 10 * 1000;

    private final GattLink link;
    private final Gson gson = new Gson();
    private volatile LegacyConnectionListener listener;

    public LegacyBleClient(Context context, String address, int bleVersion) {
        link = new GattLink(context, address, bleVersion >= 2 ? GattLink.LARGE_MTU : 0, new GattLink.Events() {
            @Override
            public void onLinkUp() {
                LegacyConnectionListener current = listener;
                if (current != null) {
                    current.onConnected();
                }
            }

            @Override
            public void onReady() {
                LegacyConnectionListener current = listener;
                if (current != null) {
                    current.onReady();
                }
            }

            @Override
            public void onLinkDown() {
                LegacyConnectionListener current = listener;
                if (current != null) {
                    current.onDisconnect();
                }
            }
        });
    }

    public void setConnectionListener(LegacyConnectionListener listener) {
        this.listener = listener;
    }

    public void connect() {
        link.connect(false);
    }

    /**
     * Sends the request when subscribed to and emits the reply read as responseType, or a
     * TimeoutException after timeoutMs.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public <R> Observable<Response<R>> request(Request<?> request, int timeoutMs, TypeToken<Response<R>> responseType) {
        return (Observable) link.request(request.getOpCode(), false, toJson(request), timeoutMs, responseType.getType());
    }

    /**
     * Sends the request when subscribed to, without waiting for a reply, and emits true; fails
     * when the link is not ready.
     */
    public Observable<Boolean> send(Request<?> request) {
        return Observable.fromCallable(() -> {
            if (!link.send(request.getOpCode(), false, toJson(request))) {
                throw new IllegalStateException("Not connected.");
            }
            return true;
        });
    }

    /**
     * Emits the module's Wi-Fi state once its join has ended.
     */
    public Observable<WifiState> configure(ConfigureParams params) {
        return request(new Request<>(OP_CONFIGURE, params), CONFIGURE_TIMEOUT_MS, new TypeToken<Response<WifiState>>() {
        }).map(Response::getPayload);
    }

    public Observable<List<OldBLERouterWifiInfo>> getWifiList() {
        return request(new Request<>(OP_WIFI_LIST, ""), WIFI_LIST_TIMEOUT_MS, new TypeToken<Response<List<OldBLERouterWifiInfo>>>() {
        }).map(Response::getPayload);
    }

    /**
     * Emits true once the link is down; the listener hears onDisconnect as for any drop.
     */
    public Observable<Boolean> disconnect() {
        return link.disconnect();
    }

    /**
     * Drops the link without telling the listener; the client is not used again after this.
     */
    public void close() {
        link.close();
    }

    private byte[] toJson(Request<?> request) {
        return gson.toJson(request.getPayload()).getBytes(StandardCharsets.UTF_8);
    }
}
