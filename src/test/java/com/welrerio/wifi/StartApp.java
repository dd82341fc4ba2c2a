package com.welrerio.wifi;

import static org.robolectric.Shadows.shadowOf;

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
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.NewHttp.ApiManager;
import com.welrerio.wifi.activity.CrashDialogActivity;

import cloudserver.CloudServer;
import devicestandin.LedControllerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The start command, not a test: `mvn -B test -Dtest=StartApp` starts two controllers of the LAN
 * device stand-in and the cloud server stand-in on 127.0.0.x, opens the app from the launcher and
 * follows its screens to the device list, and writes a picture of each screen it reached to
 * target/screens/&lt;screen&gt;.png.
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
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in 20 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void start() throws Exception {
        LedControllerStandIn lamp = new LedControllerStandIn("127.0.0.60", 48899, 5577, "AABBCC000060", "AK001-ZJ2101", 0x04, 9);
        LedControllerStandIn mini = new LedControllerStandIn("127.0.0.61", 48899, 5577, "AABBCC000061", "AK001-ZJ2101", 0x08, 9);
        CloudServer server = new CloudServer();
        try {
            lamp.start();
            mini.start();
            server.start();
            ServerEndpoints.appBaseUrl = server.getBaseUrl();
            CrashDialogActivity.reportUrl = server.getCrashReportUrl();
            ApiManager.getInstance().clearInstance();

            // The phone on HomeWifi as 127.0.0.1; discovery goes to the first controller, then
            // sweeps 127.0.0.x.
            Context app = RuntimeEnvironment.getApplication();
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

            ActivityMain main = Robolectric.buildActivity(ActivityMain.class, new Intent(flutterMain, ActivityMain.class)).setup().get();
            Set<String> macs = Set.of("AABBCC000060", "AABBCC000061");
            waitUntil(() -> macs.stream().allMatch(mac -> ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac) != null
                    && ConnectionManager.getCurrent().findDeviceInfoByMacAddress(mac).getDeviceState() != null));
            waitUntil(() -> listedDevices(main).containsAll(macs));
            picture(main, "ActivityMain");
        } finally {
            if (ConnectionManager.getCurrent() != null) {
                ConnectionManager.getCurrent().Close();
            }
            DeviceDiscover.broadcastAddress = null;
            lamp.close();
            mini.close();
            server.stop();
        }
    }
}
