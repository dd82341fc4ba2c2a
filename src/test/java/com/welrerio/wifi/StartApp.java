package com.welrerio.wifi;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.DeviceDiscover;
import com.welrerio.testing.BleDeviceSide;
import com.welrerio.testing.DartSide;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.WebService.NewHttp.ApiManager;
import com.welrerio.wifi.activity.CrashDialogActivity;

import cloudserver.CloudServer;
import devicestandin.LedControllerStandIn;

import io.flutter.embedding.android.FlutterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The start command, not a test: `mvn -B test -Dtest=StartApp` starts a controller of each kind
 * of control screen (LAN device stand-in) and the cloud server stand-in on 127.0.0.x, opens the
 * app from the launcher, plays the Dart side of the Flutter main screen to open each native page
 * it opens (the control screens, timers, about, the strip settings, the auto-connect tips; the
 * help page's browser intent), then the device list, and writes a picture of
 * each screen it reached to target/screens/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * The MAC addresses of the device list's rows whose controller has reported its state.
     */
    private static Set<String> listedDevices(Activity main) {
        ExpandableListAdapter rows = ((ExpandableListView) main.findViewById(R.id.f_main_expandableListView)).getExpandableListAdapter();
        Set<String> macs = new HashSet<>();
        for (int group = 0; group < rows.getGroupCount(); group++) {
            for (int child = 0; child < rows.getChildrenCount(group); child++) {
                Object row = rows.getChild(group, child);
                if (row instanceof BaseDeviceInfo && ((BaseDeviceInfo) row).getDeviceState() != null) {
                    macs.add(((BaseDeviceInfo) row).getMacAddress());
                }
            }
        }
        return macs;
    }

    /**
     * Draws the screen's window into target/screens/name.png.
     */
    private static void picture(Activity screen, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartApp: " + file);
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        BleDeviceSide.runUntil(done, 20000);
    }

    /** One controller of each kind of control screen: RGB, mini, CCT bulb, switch, clock light, symphony strip. */
    private static final int[] TYPES = {0x04, 0x08, 0x0E, 0x95, 0xD1, 0xA2};

    private static String mac(int i) {
        return "AABBCC00006" + i;
    }

    @Test
    public void start() throws Exception {
        List<LedControllerStandIn> devices = new ArrayList<>();
        CloudServer server = new CloudServer();
        try {
            for (int i = 0; i < TYPES.length; i++) {
                LedControllerStandIn device = new LedControllerStandIn("127.0.0.6" + i, 48899, 5577, mac(i), "AK001-ZJ2101", TYPES[i], 9);
                device.start();
                devices.add(device);
                BaseDeviceInfo record = DeviceFactory.createDevice(TYPES[i], null); // as the setup stores it
                record.setMacAddress(mac(i));
                record.setFirmwareVersion(String.format("%02X_09", TYPES[i]));
                DeviceManager.saveDevice(record, RuntimeEnvironment.getApplication(), true);
            }
            server.start();
            ServerEndpoints.appBaseUrl = server.getBaseUrl();
            CrashDialogActivity.reportUrl = server.getCrashReportUrl();
            ApiManager.getInstance().clearInstance();

            // The phone on HomeWifi as 127.0.0.1, location and Bluetooth allowed; discovery goes to the first controller, then
            // sweeps 127.0.0.x.
            Context app = RuntimeEnvironment.getApplication();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setSSID("HomeWifi");
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
            shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            DeviceDiscover.broadcastAddress = "127.0.0.60";

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, StartActivity.class);
            StartActivity start = Robolectric.buildActivity(StartActivity.class, launcher).setup().get();
            picture(start, "StartActivity");

            Intent next = shadowOf(start).getNextStartedActivity();
            Class<? extends Activity> nextScreen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity flutterMain = Robolectric.buildActivity(nextScreen, next).setup().get();
            picture(flutterMain, nextScreen.getSimpleName());

            // The native device list finds the controllers on the LAN.
            ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(flutterMain, ActivityMain.class)).setup().get();
            waitUntil(() -> listedDevices(main).containsAll(IntStream.range(0, TYPES.length).mapToObj(StartApp::mac).collect(Collectors.toSet())));
            picture(main, "ActivityMain");

            // The Dart side of the main screen opens the native pages: each controller's control
            // screen, its timers, the about page.
            DartSide dart = new DartSide(((FlutterActivity) flutterMain).getFlutterEngine().getDartExecutor());
            for (int i = 0; i < TYPES.length; i++) {
                open(dart, flutterMain, "page_device_control", "{\"DEVICE_TITLE\":\"Lamp " + i + "\",\"DEVICE_TYPE\":" + TYPES[i]
                        + ",\"GROUP_DEVICE_MAC\":[\"" + mac(i) + "\"]}", String.format("Control_%02X", TYPES[i]));
            }
            open(dart, flutterMain, "page_set_timer", "{\"deviceMacList\":[\"" + mac(0) + "\"],\"wiringType\":0,\"deviceType\":4,\"deviceTitle\":\"Lamp 0\"}", "Timers");
            open(dart, flutterMain, "page_app_about", null, "About");
            open(dart, flutterMain, "page_symphony_setting", "{\"DEVICE_TYPE\":162,\"mac\":\"" + mac(5) + "\"}", "SymphonySetting");
            open(dart, flutterMain, "page_ble_auto_connect_tips", "{\"id\":\"" + mac(0) + "\",\"type\":\"BLE\"}", "AutoConnectTips");

            // The help page is a web page the phone's browser opens.
            dart.call("dev.flutter.pigeon.LedWifiAppApi.jumpPlatformPage", Map.of("action", "page_ble_help"));
            Intent help = shadowOf(flutterMain).getNextStartedActivity();
            System.out.println("StartApp: help " + help.getAction() + " " + help.getData());

        } finally {
            if (ConnectionManager.getCurrent() != null) {
                ConnectionManager.getCurrent().Close();
            }
            DeviceDiscover.broadcastAddress = null;
            devices.forEach(LedControllerStandIn::close);
            server.stop();
        }
    }

    /** Plays Dart's jumpPlatformPage and draws the native screen it opened. */
    private static void open(DartSide dart, Activity flutterMain, String action, String data, String name) throws Exception {
        dart.call("dev.flutter.pigeon.LedWifiAppApi.jumpPlatformPage", data == null ? Map.of("action", action) : Map.of("action", action, "data", data));
        Intent intent = shadowOf(flutterMain).getNextStartedActivity();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        waitUntil(() -> true);
        picture(screen.get(), name);
        screen.pause().stop().destroy();
    }
}
