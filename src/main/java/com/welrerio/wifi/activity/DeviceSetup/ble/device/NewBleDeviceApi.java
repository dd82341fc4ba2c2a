/*
 * Implements BleDeviceApi over a GATT client whose annotated RequestInterface proxy turns each
 * call into an op code request returning an Observable. connect creates the client, and the proxy
 * is built only when the link reports connected; request methods check both fields first and
 * otherwise fail through their callback. Most methods and the connection listener lock on this
 * instance while reading or replacing the two fields. configureWifi sends the router settings and
 * then polls the wifi state until it reaches a final value.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import android.util.Log;

import androidx.core.util.Consumer;

import com.example.blelibrary.client.BleClient;
import com.example.blelibrary.client.BleInterfaceProxy;
import com.example.blelibrary.client.impl.GattBleClient;
import com.example.blelibrary.client.listener.ConnectionListener;
import com.example.blelibrary.rx.BleObserver;
import com.example.blelibrary.rx.ObservableFactory;
import com.example.blelibrary.rx.ResultWaiter;
import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.CloudParam;
import com.example.blelibrary.protocol.ConfigRouterParam;
import com.example.blelibrary.protocol.SwitchNetworkType;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Response;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppLog;

import common.utils.hex.HexUtil;

import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class NewBleDeviceApi implements BleDeviceApi {
    private static final String logTag = "com.welrerio.wifi.activity.DeviceSetup.ble.device.k";

    /**
     * Null before connect and after close; a non-null client with a null requestInterface means
     * the link has not yet reported connected.
     */
    private BleClient bleClient = null;
    /**
     * Set by the connection listener on the first onConnected and cleared only by close.
     */
    private RequestInterface requestInterface = null;
    private LEDNetWFDevice device;
    private androidx.arch.core.util.Function<Boolean, Boolean> connectionCallback;

    public NewBleDeviceApi(LEDNetWFDevice device) {
        this.device = device;
    }

    /**
     * Both the client and the proxy must exist; otherwise onFailure is called at once on the
     * caller's thread and the caller must return.
     */
    private boolean ensureReady(Consumer<Throwable> onFailure) {
        if (null == requestInterface || null == bleClient) {
            onFailure.accept(new RuntimeException("Not found device request interface."));
            return false;
        }
        return true;
    }

    /**
     * Sends the router config and then polls wifi state up to 30 times. Each poll waits up to 10 s
     * for a reply and then sleeps 2 s, so the worst case is about 360 s. Emits once on a final
     * state and errors on the first failed poll. If all 30 polls return 2 or 3, it emits an error
     * after the last poll.
     */
    private void configureWifiAndWait(String ssid, String password, ObservableEmitter emitter) throws InterruptedException {
        // Opcode 4 with a 10000 ms timeout; its reply is not read here, and the outcome comes only
        // from the state polls below.
        requestInterface.configRouter(4, 10 * 1000, new ConfigRouterParam(ssid, password)).subscribe(new BleObserver<>());

        for (int i = 0; i < 30; i++) {
            // A fresh waiter per poll, so a late reply to an earlier poll cannot complete this
            // one.
            final ResultWaiter<Response<WifiState>> waiter = new ResultWaiter<>();
            // Opcode 3 with an empty payload asks for the current state.
            requestInterface.wifiState(3, "").subscribe(new BleObserver<Response<WifiState>>() {
                @Override
                public void onNext(Response<WifiState> wifiStateResponse) {
                    waiter.setResult(wifiStateResponse);
                }

                @Override
                public void onError(Throwable e) {
                    Log.i(logTag, " onError " + e.getMessage());
                    waiter.setError(e);
                }
            });

            // 等待获取WiFi状态结果，超时抛错
            try {
                // Besides a timeout, an error passed to the waiter by onError also throws here;
                // the catch below turns either into emitter.onError and stops polling.
                WifiState state = waiter.await(10 * 1000).getPayload();

                int st = state.getState();
                // States 1, 4, 5, 8 and 9 count as final: the state is emitted once and polling
                // stops.
                if (4 == st || 1 == st ||
                        8 == st || 9 == st ||
                        5 == st) {
                    emitter.onNext(state);
                    return;
                } else if (3 == st || 2 == st) {
                    Log.e(logTag, "wifi status : " + state.getState());
                    // continue
                } else {
                    // Thrown inside the try, so any unlisted state also reaches emitter.onError at
                    // once.
                    throw new RuntimeException("Unknown state code " + st);
                }
            } catch (Throwable e) {
                emitter.onError(e);
                return;
            }


            // Runs only after a non-final poll; an interrupt here escapes the method as
            // InterruptedException, since it is outside the try.
            Thread.sleep(2 * 1000);
        }
        emitter.onError(new RuntimeException("Wifi state not final after 30 polls."));
    }

    public BleClient getBleClient() {
        return bleClient;
    }

    @Override
    public void connect() {
        synchronized (this) {
            // With both client and proxy present nothing happens, so repeated calls do not open a
            // second link.
            if (null != bleClient && null != requestInterface) {
                return;
            }

            // A client without a proxy has not reached onConnected; it is disconnected and
            // replaced by a fresh one.
            if (null != bleClient) {
                bleClient.disconnect();
            }
            // Uses the application context and the scanned device's Bluetooth address.
            bleClient = new GattBleClient(App.getContext(), device.getBluetoothAddress());
            bleClient.setConnectionListener(new ConnectionListener() {
                @Override
                public void onConnected() {
                    synchronized (NewBleDeviceApi.this) {
                        // The proxy is built only once, so a reconnect on the same client keeps
                        // the existing one.
                        if (null == requestInterface) {
                            BleInterfaceProxy proxy = new BleInterfaceProxy(bleClient);
                            requestInterface = proxy.getInterface(RequestInterface.class);
                        }
                        if (null != connectionCallback) {
                            // Called with true on each connect; if it returns true it is cleared,
                            // otherwise it also sees later events.
                            Boolean res = connectionCallback.apply(true);
                            if (res) {
                                connectionCallback = null;
                            }
                        }
                    }
                }

                @Override
                public void onDisconnect() {
                    synchronized (NewBleDeviceApi.this) {
                        if (connectionCallback != null) {
                            // Gets false on a drop; client and proxy are kept, so methods still
                            // pass ensureReady until close runs.
                            Boolean res = connectionCallback.apply(false);
                            if (res) {
                                connectionCallback = null;
                            }
                        }
                    }
                }
            });
            bleClient.connect(true);
        }
    }

    @Override
    public void getNetworkInfo(Consumer<WifiNetworkInfo> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureReady(onFailure)) {
                return;
            }

            // Opcode 7 with an empty payload; retry(2) resubscribes up to twice after an error, so
            // onFailure sees only the third failure.
            requestInterface.checkNetwork(7, "").retry(2L).subscribe(new BleObserver<Response<WifiNetworkInfo>>() {
                @Override
                public void onNext(Response<WifiNetworkInfo> wifiNetworkInfoResponse) {
                    onSuccess.accept(wifiNetworkInfoResponse.getPayload());
                }

                @Override
                public void onError(Throwable e) {
                    Log.i(logTag, " e " + e.getMessage());
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public void sendControl(byte[] data, Consumer<byte[]> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureReady(onFailure)) {
                return;
            }

            // Opcode 10 with the raw bytes; the reply payload is a hex string, decoded back to
            // bytes with HexUtil.
            requestInterface.request(10, data).subscribe(new BleObserver<Response<String>>() {
                @Override
                public void onNext(Response<String> res) {
                    onSuccess.accept(HexUtil.hexToBytes(res.getPayload()));
                }

                @Override
                public void onError(Throwable e) {
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // Clears both client and proxy so the next connect builds new ones; connectionCallback
            // is kept and will see the new link's events.
            if (this.bleClient != null) {
                this.bleClient.disconnect();
                this.bleClient = null;
                this.requestInterface = null;
            }
        }
    }

    @Override
    public void getDeviceLog(Consumer<HashMap<String, Object>> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureReady(onFailure)) {
                return;
            }

            // Opcode 6 with an empty payload and no retry; the map goes to onSuccess as the reply
            // holds it.
            requestInterface.checkLog(6, "").subscribe(new BleObserver<Response<HashMap<String, Object>>>() {
                @Override
                public void onNext(Response<HashMap<String, Object>> hashMapResponse) {
                    onSuccess.accept(hashMapResponse.getPayload());
                }

                @Override
                public void onError(Throwable e) {
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public void configureWifi(String ssid, String password, int pwdType, Consumer<WifiState> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureReady(onFailure)) {
                return;
            }
            // configureWifiAndWait is the Observable's source and gets its emitter, so onSuccess
            // receives a final state and onFailure the first poll error, a timeout or the 30-poll
            // limit.
            ObservableFactory.create(emitter -> configureWifiAndWait(ssid, password, emitter)).subscribe(new BleObserver<WifiState>() {
                @Override
                public void onNext(WifiState configResult) {
                    onSuccess.accept(configResult);
                }

                @Override
                public void onError(Throwable e) {
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public void getWifiList(Consumer<List<BLERouterWifiInfo>> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureReady(onFailure)) {
                return;
            }

            // Opcode 1 with a 5000 ms timeout; retry(5) allows up to six subscriptions before
            // onFailure.
            requestInterface.wifiList(1, 5000, "").retry(5L).subscribe(new BleObserver<Response<List<BLERouterWifiInfo>>>() {
                @Override
                public void onNext(Response<List<BLERouterWifiInfo>> listResponse) {
                    onSuccess.accept(listResponse.getPayload());
                }

                @Override
                public void onError(Throwable e) {
                    Log.i(logTag, " onError : " + e.hashCode() + " e " + e.getMessage());
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public Response<String> sendRequestSync(byte[] data) {
        synchronized (this) {
            // Without a proxy the failure is only logged and the caller gets null.
            if (!ensureReady((e) -> Log.e(logTag, Objects.requireNonNull(e.getMessage())))) {
                return null;
            }

            ResultWaiter<Response<String>> waiter = new ResultWaiter<>();
            requestInterface.request(10, data).subscribe(new BleObserver<Response<String>>() {

                @Override
                public void onNext(Response<String> stringResponse) {
                    waiter.setResult(stringResponse);
                }

                @Override
                public void onError(Throwable e) {
                    waiter.setError(e);
                }
            });

            // Waits up to 5000 ms while holding this object's lock, so every other synchronized
            // method here waits too; a timeout or error gives null, the same as not ready.
            try {
                return waiter.await(5000);
            } catch (Throwable e) {
                Log.i(logTag, String.valueOf(e.getMessage()));
                return null;
            }
        }
    }

    @Override
    public void switchNetworkType(int netType, Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureReady(onFailure)) {
                return;
            }

            // Opcode 9 with netType wrapped in SwitchNetworkType; the reply payload string goes to
            // onSuccess.
            requestInterface.switchNetType(9, new SwitchNetworkType(netType)).subscribe(new BleObserver<Response<String>>() {
                @Override
                public void onNext(Response<String> stringResponse) {
                    onSuccess.accept(stringResponse.getPayload());
                }

                @Override
                public void onError(Throwable e) {
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public void resetDevice() {
        synchronized (this) {
            if (!ensureReady((e) -> Log.e(logTag, Objects.requireNonNull(e.getMessage())))) {
                return;
            }

            // Opcode 8 is declared @NoResponse, so nothing here confirms the reset.
            requestInterface.resetDevice(8, "");
        }
    }

    @Override
    public void setConnectionCallback(androidx.arch.core.util.Function<Boolean, Boolean> callback) {
        synchronized (this) {
            connectionCallback = callback;
        }
    }

    @Override
    public void writeControl(byte[] data) {
        synchronized (this) {
            if (!ensureReady((e) -> Log.e(logTag, Objects.requireNonNull(e.getMessage())))) {
                return;
            }
            // Opcode 11, declared @NoResponse; unlike sendControl with opcode 10, no reply is
            // read.
            requestInterface.control(11, data);
        }
    }

    @Override
    public void disconnect(Consumer<Void> onDisconnected) {
        synchronized (this) {
            // With no proxy, onDisconnected is called at once and no request is sent.
            if (!ensureReady((e) -> onDisconnected.accept(null))) {
                return;
            }
            requestInterface.disconnect(2, "");
            // Called right after the no-response opcode 2 is handed to the proxy, not when the
            // link drops; client and proxy stay set until close.
            onDisconnected.accept(null);
        }
    }

    @Override
    public void configureCloud(String url, String token, int appFlag, Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        // Runs before the lock and the ready check, so it logs even when the call then fails.
        AppLog.log(logTag, "AppFlagForRemoteTCP configCloud uuid=" + token + ",appFlag=" + appFlag);
        synchronized (this) {
            if (!ensureReady(onFailure)) {
                return;
            }

            // Text before the first comma is dropped, text between the first and last comma is the
            // port, the rest is the domain: "a,8816,b" gives port 8816 and domain b.
            int indexLastComm = url.lastIndexOf(",");
            // With fewer than two commas the substring bounds are invalid and throw; extra commas
            // such as "a,1,2,b" make the port "1,2" and parseInt throws; neither error reaches
            // onFailure.
            String port = url.substring(url.indexOf(",") + 1, indexLastComm);
            String domain = url.substring(indexLastComm + 1);

            CloudParam info = new CloudParam(domain, Integer.parseInt(port), token, appFlag);
            // Opcode 5 with domain, port, token and appFlag; retry(2) allows three subscriptions
            // before onFailure.
            requestInterface.configCloud(5, info).retry(2L).subscribe(new BleObserver<Response<String>>() {
                @Override
                public void onNext(Response<String> stringResponse) {
                    onSuccess.accept(stringResponse.getPayload());
                }

                @Override
                public void onError(Throwable e) {
                    onFailure.accept(e);
                }
            });
        }
    }

}
