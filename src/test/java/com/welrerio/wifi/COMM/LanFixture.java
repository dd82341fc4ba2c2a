package com.welrerio.wifi.COMM;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.welrerio.testing.BleDeviceSide;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import devicestandin.LedControllerStandIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.function.BooleanSupplier;

/**
 * The phone's Wi-Fi as Robolectric reports it, device stand-ins on 127.0.0.x that are closed after
 * each test, and a wait that runs the main looper with its clock following real time.
 */
class LanFixture extends ExternalResource {
    private final List<LedControllerStandIn> devices = new ArrayList<>();
    private ConnectionManager manager;

    /**
     * A controller at ip; tcpPort 0 puts its TCP side on a free port, out of the app's reach.
     */
    LedControllerStandIn device(String ip, String mac, int ledVersion, int tcpPort) throws Exception {
        return device(ip, mac, 0x04, ledVersion, tcpPort);
    }

    /**
     * A controller of the given device type (byte 1 of its state reply).
     */
    LedControllerStandIn device(String ip, String mac, int deviceType, int ledVersion, int tcpPort) throws Exception {
        LedControllerStandIn device = new LedControllerStandIn(ip, 48899, tcpPort, mac, "AK001-ZJ2101", deviceType, ledVersion);
        device.start();
        devices.add(device);
        return device;
    }

    /**
     * The phone on HomeWifi as 127.0.0.1, discovery broadcast to broadcastAddress (then swept
     * over 127.0.0.1-254), and the connection manager created and loading as the app does.
     */
    ConnectionManager startLoading(String broadcastAddress, Observer observer) throws Exception {
        joinWifi("HomeWifi", "127.0.0.1");
        DeviceDiscover.broadcastAddress = broadcastAddress;
        ConnectionManager.createConnectionManager(null);
        manager = ConnectionManager.getCurrent();
        if (observer != null) {
            manager.addObserver(observer);
        }
        manager.startLoadDevices("HomeWifi");
        return manager;
    }

    @Override
    protected void after() {
        if (manager != null) {
            manager.Close();
        }
        devices.forEach(LedControllerStandIn::close);
        DeviceDiscover.broadcastAddress = null;
    }

    /**
     * The phone on the Wi-Fi network ssid with the address ip, location and Bluetooth allowed.
     */
    static void joinWifi(String ssid, String ip) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        BleDeviceSide.runUntil(done, timeoutMs);
    }

    static boolean isConnected(ConnectionManager manager, String mac) {
        BaseDeviceInfo info = manager.findDeviceInfoByMacAddress(mac);
        return info != null && info.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected;
    }

    /** The colour screen for the devices, as the device list opens it. */
    static ActivityController<ActivityTabForRGB> colourScreen(int type, String... macs) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTabForRGB.class)
                .putExtra("DEVICE_TITLE", "Lamp").putExtra("DEVICE_TYPE", type)
                .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of(macs)));
        return Robolectric.buildActivity(ActivityTabForRGB.class, intent).setup();
    }

    /** Connected, and its state read. */
    static boolean ready(ConnectionManager manager, String mac) {
        return isConnected(manager, mac) && manager.findDeviceInfoByMacAddress(mac).getDeviceState() != null;
    }
}
