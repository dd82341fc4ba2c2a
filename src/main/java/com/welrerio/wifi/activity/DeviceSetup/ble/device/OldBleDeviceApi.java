/*
 * Implements BleDeviceApi over the legacy BLE client, where most calls wrap an op code and payload
 * in a Request, wait a fixed time and pass a Gson TypeToken naming the reply type. connect creates
 * the client, and other methods need only that object to exist, not a finished link; without it
 * the failure goes to onFailure or is logged. The connection callback is driven by the client's
 * onReady and onDisconnect events. Its op codes differ from those of NewBleDeviceApi, such as 3
 * for control where the newer one uses 10.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble.device;

import android.util.Log;

import androidx.core.util.Consumer;

import common.utils.hex.HexUtil;

import com.example.blelibrary.LegacyBleClient;
import com.example.blelibrary.LegacyConnectionListener;
import com.example.blelibrary.rx.BleObserver;
import com.example.blelibrary.protocol.BLERouterWifiInfo;
import com.example.blelibrary.protocol.ConfigureParams;
import com.example.blelibrary.protocol.OldBLERouterWifiInfo;
import com.example.blelibrary.protocol.WifiNetworkInfo;
import com.example.blelibrary.protocol.WifiState;
import com.example.blelibrary.protocol.standard.Request;
import com.example.blelibrary.protocol.standard.Response;
import com.example.blelibrary.scan.LEDNetWFDevice;
import com.google.gson.reflect.TypeToken;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.activity.DeviceSetup.ble.bean.Control;
import com.welrerio.wifi.activity.DeviceSetup.ble.bean.NetworkType;
import com.welrerio.wifi.activity.DeviceSetup.ble.bean.RemoteInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class OldBleDeviceApi implements BleDeviceApi {
    private static final String logTag = "com.welrerio.wifi.activity.DeviceSetup.ble.device.i";

    /**
     * Null before connect and after close; its existence alone satisfies ensureClient.
     */
    private LegacyBleClient bleClient;
    private LEDNetWFDevice device;
    private androidx.arch.core.util.Function<Boolean, Boolean> connectionCallback;

    public OldBleDeviceApi(LEDNetWFDevice device) {
        this.device = device;
    }

    private boolean ensureClient(Consumer<Throwable> onFailure) {
        // Only the client object is checked, so requests made before onReady are still issued.
        if (bleClient == null) {
            onFailure.accept(new RuntimeException("Not found device client."));
            return false;
        }
        return true;
    }

    @Override
    public void connect() {
        synchronized (this) {
            // Any existing client, connected or not, makes this a no-op; only close clears it.
            if (bleClient != null) {
                return;
            }
            // Also passes the scanned device's BLE version to the client.
            bleClient = new LegacyBleClient(App.getContext(), device.getBluetoothAddress(), device.getBleVersion());
            bleClient.setConnectionListener(new LegacyConnectionListener() {
                // Does nothing; the callback waits for onReady instead.
                @Override
                public void onConnected() {

                }

                @Override
                public void onReady() {
                    synchronized (OldBleDeviceApi.this) {
                        if (connectionCallback != null) {
                            // Gets true once the client reports ready, not merely connected;
                            // returning true clears it.
                            Boolean res = connectionCallback.apply(true);
                            if (res) {
                                connectionCallback = null;
                            }
                        }
                    }
                }

                @Override
                public void onDisconnect() {
                    synchronized (OldBleDeviceApi.this) {
                        if (connectionCallback != null) {
                            // Gets false on a drop; bleClient stays set, so connect remains a
                            // no-op until close.
                            Boolean res = connectionCallback.apply(false);
                            if (res) {
                                connectionCallback = null;
                            }
                        }
                    }
                }
            });
            bleClient.connect();
        }
    }

    @Override
    public void getNetworkInfo(Consumer<WifiNetworkInfo> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureClient(onFailure)) {
                return;
            }

            // Opcode 4 with an empty payload and a 5000 ms timeout, no retry.
            bleClient.request(new Request<>(4, ""), 5000, new TypeToken<Response<WifiNetworkInfo>>() {
            }).subscribe(new BleObserver<Response<WifiNetworkInfo>>() {
                @Override
                public void onNext(Response<WifiNetworkInfo> wifiNetworkInfoResponse) {
                    onSuccess.accept(wifiNetworkInfoResponse.getPayload());
                }

                @Override
                public void onError(Throwable e) {
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public void sendControl(byte[] data, Consumer<byte[]> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureClient(onFailure)) {
                return;
            }

            // Opcode 3 with the frame wrapped in Control and a 3000 ms timeout; only the hex of
            // the reply's Control is decoded for onSuccess, and its opCode is ignored.
            bleClient.request(new Request<Control>(3, new Control(data)), 3000, new TypeToken<Response<Control>>() {
            }).subscribe(new BleObserver<Response<Control>>() {
                @Override
                public void onNext(Response<Control> controlResponse) {
                    onSuccess.accept(HexUtil.hexToBytes(controlResponse.getPayload().getHex()));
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
            if (this.bleClient != null) {
                // Clears the callback too, so after a later connect none fires until
                // setConnectionCallback is called again.
                this.bleClient.close();
                this.bleClient = null;
                this.connectionCallback = null;
            }
        }
    }

    @Override
    public void getDeviceLog(Consumer<HashMap<String, Object>> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureClient(onFailure)) {
                return;
            }

            // Opcode 2 with an empty payload and a 5000 ms timeout.
            bleClient.request(new Request<String>(2, ""), 5000, new TypeToken<Response<HashMap<String, Object>>>() {
            }).subscribe(new BleObserver<Response<HashMap<String, Object>>>() {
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
            if (!ensureClient(onFailure)) {
                return;
            }

            // The SSID goes as UTF-8 bytes, the password as a string and pwdType as given; the
            // client's own configure flow emits the WifiState, with no polling here.
            bleClient.configure(new ConfigureParams(ssid.getBytes(StandardCharsets.UTF_8), password, pwdType)).subscribe(new BleObserver<WifiState>() {
                @Override
                public void onNext(WifiState wifiStateResponse) {
                    onSuccess.accept(wifiStateResponse);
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
    public void getWifiList(Consumer<List<BLERouterWifiInfo>> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureClient(onFailure)) {
                return;
            }

            // Each legacy entry is converted with transNew into a new list in the same order; an
            // empty reply gives an empty list.
            bleClient.getWifiList().subscribe(new BleObserver<List<OldBLERouterWifiInfo>>() {
                @Override
                public void onNext(List<OldBLERouterWifiInfo> oldBLERouterWifiInfos) {
                    List<BLERouterWifiInfo> res = new ArrayList<>();
                    for (OldBLERouterWifiInfo oldInfo : oldBLERouterWifiInfos) {
                        res.add(oldInfo.transNew());
                    }
                    onSuccess.accept(res);
                }

                @Override
                public void onError(Throwable e) {
                    onFailure.accept(e);
                }
            });
        }
    }

    @Override
    public Response<String> sendRequestSync(byte[] data) {
        // Returns null whatever data holds.
        return null;
    }

    @Override
    public void switchNetworkType(int netType, Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureClient(onFailure)) {
                return;
            }

            // Opcode 8 with a 5000 ms timeout; the reply payload string goes to onSuccess.
            bleClient.request(new Request<>(8, new NetworkType(2)), 5000, new TypeToken<Response<String>>() {
            }).subscribe(new BleObserver<Response<String>>() {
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
            if (!ensureClient((e) -> Log.e(logTag, Objects.requireNonNull(e.getMessage())))) {
                return;
            }

            // Opcode 7 goes through send, which takes no timeout or reply type, and its result is
            // not observed, so the reset is never confirmed.
            bleClient.send(new Request<>(7, "")).subscribe();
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
            if (!ensureClient((e) -> Log.e(logTag, Objects.requireNonNull(e.getMessage())))) {
                return;
            }

            // Same opcode 3 and Control payload as sendControl, but with no timeout or reply type
            // and a plain observer, so any reply is ignored.
            bleClient.send(new Request<>(3, new Control(data))).subscribe(new BleObserver<>());
        }
    }

    @Override
    public void disconnect(Consumer<Void> onDisconnected) {
        synchronized (this) {
            // onDisconnected is called with no client, on a reply and on an error, so the caller
            // hears back in all three cases; the client stays set until close.
            if (!ensureClient((e) -> onDisconnected.accept(null))) {
                return;
            }

            bleClient.disconnect().subscribe(new BleObserver<Boolean>() {
                @Override
                public void onNext(Boolean aBoolean1) {
                    onDisconnected.accept(null);
                }

                @Override
                public void onError(Throwable e) {
                    Log.i(logTag, " disconnect " + e.getMessage());
                    onDisconnected.accept(null);
                }
            });
        }
    }

    @Override
    public void configureCloud(String url, String token, int appFlag, Consumer<String> onSuccess, Consumer<Throwable> onFailure) {
        synchronized (this) {
            if (!ensureClient(onFailure)) {
                return;
            }


            // Same comma split as NewBleDeviceApi: "a,8816,b" gives port 8816 and domain b; fewer
            // than two commas or a non-numeric port throws before any request, outside onFailure.
            int indexLastComm = url.lastIndexOf(",");
            String port = url.substring(url.indexOf(",") + 1, indexLastComm);
            String domain = url.substring(indexLastComm + 1);

            RemoteInfo info = new RemoteInfo(domain, Integer.parseInt(port), "");
            // Opcode 1 with a 5000 ms timeout; retry(2) allows three subscriptions before the
            // error is logged and passed to onFailure.
            this.bleClient.request(new Request<RemoteInfo>(1, info), 5000, new TypeToken<Response<String>>() {
            }).retry(2L).subscribe(new BleObserver<Response<String>>() {
                @Override
                public void onNext(Response<String> libResponse) {
                    onSuccess.accept(libResponse.getPayload());
                }

                @Override
                public void onError(Throwable e) {
                    Log.i(logTag, String.valueOf(e.getMessage()));
                    onFailure.accept(e);
                }
            });
        }
    }
}
