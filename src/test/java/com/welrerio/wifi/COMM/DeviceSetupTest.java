/*
 * Walks through adding a controller through its access point, from the add screen to the router
 * list, the router check and the naming screen. The device and cloud servers are real sockets on
 * loopback addresses. The phone's Wi-Fi changes are made by the test through `joinWifi`, scan
 * results and network callbacks. `joinAccessPoint` points both the access-point module address and
 * the discovery broadcast at the device's ip, then returns the router list screen. `next` takes
 * each started activity in turn and builds it, so each stage begins only when the previous one has
 * moved on. The static module address is put back after each test.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.joinWifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivitySettingRemote;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.activity.DeviceSetup.ActivitySetupConnectRouter;
import com.welrerio.wifi.activity.DeviceSetup.ActivitySetupRouterCheck;
import com.welrerio.wifi.activity.DeviceSetup.ActivitySetupRouterOK;
import com.welrerio.wifi.activity.DeviceSetup.AddDeviceActivity;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;

import devicestandin.LedControllerStandIn;
import welrerio.wifi.library.command.ATCommandService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;

/**
 * Adding a controller through its access point, screen by screen, against the device and cloud
 * stand-ins: the phone's Wi-Fi is Robolectric's, played by the test as the phone would change it.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSetupTest extends CloudTestBase {
    @Rule
    public final LanFixture lan = new LanFixture();
    /**
     * JUnit creates a new test instance per test, so this captures the static address before any
     * test changes it.
     */
    private final String apModuleAddress = ATCommandService.apModuleAddress;

    @After
    public void restoreModuleAddress() {
        // Restores the address each test may point at its own device, so later tests start with
        // the usual value.
        ATCommandService.apModuleAddress = apModuleAddress;
    }

    private static ScanResult network(String ssid, String bssid, String capabilities, int frequency) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.capabilities = capabilities;
        // Frequencies 2412 and 2437 fall in the 2.4 GHz band and 5180 in the 5 GHz band, so the
        // third network is the one the app must flag.
        result.frequency = frequency;
        return result;
    }

    /** The networks the phone's scan finds: the module's open access point, the home router and a 5 GHz one. */
    private static void scan(String apSsid, String apBssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // The access point's capabilities are `[ESS]` alone, making it open, while both routers
        // advertise WPA2-PSK with CCMP.
        shadowOf(wifi).setScanResults(List.of(network(apSsid, apBssid, "[ESS]", 2412),
                network("HomeWifi", "10:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", 2437),
                network("HomeWifi5G", "10:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", 5180)));
    }

    /** The screen the activity started, built from its intent, once it was started. */
    private static <T extends Activity> T next(Activity from, Class<T> screen, long timeoutMs) throws InterruptedException {
        // `peek` waits without consuming the start, and `getNextStartedActivity` then takes it, so
        // each call reads the next started screen only once.
        LanFixture.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null, timeoutMs);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * From the add screen to the router list: the access point tapped, the phone joins it and the
     * module at ip is read; later discovery on the router is sent to ip too.
     */
    private ActivitySetupConnectRouter joinAccessPoint(String ip, String mac) throws Exception {
        // For the mac "AABBCC000212" the ssid is "LEDnet000212", and the bssid built below is
        // "aa:bb:cc:00:02:12".
        String ssid = "LEDnet" + mac.substring(6);
        ATCommandService.apModuleAddress = ip;
        DeviceDiscover.broadcastAddress = ip;
        // The phone starts on the home router, so the add screen's scan and join are what move it
        // to the access point.
        joinWifi("HomeWifi", "127.0.0.1");
        scan(ssid, "aa:bb:cc:" + mac.substring(6, 8) + ":" + mac.substring(8, 10) + ":" + mac.substring(10));
        ActivityController<AddDeviceActivity> add = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        ListView found = add.get().findViewById(R.id.a_setup_add_listView);
        LanFixture.idleUntil(() -> found.getAdapter().getCount() == 1, 6000); // the list refreshes after 3 s
        found.performItemClick(null, 0, 0);
        joinWifi(ssid, "127.0.0.1"); // Android joins the access point the app asked for
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The callbacks are copied before being called, so a callback that registers or
        // unregisters during the loop does not change the list being iterated.
        new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks()).forEach(callback -> callback.onAvailable(ShadowNetwork.newInstance(1)));
        ActivitySetupConnectRouter routers = next(add.get(), ActivitySetupConnectRouter.class, 10000);
        // The add screen is torn down so its periodic list refresh stops during the later stages.
        add.pause().stop().destroy();
        return routers;
    }

    /** Taps the router of that name in the list. */
    private static void pickRouter(ActivitySetupConnectRouter screen, String ssid) {
        ExpandableListView list = screen.findViewById(R.id.a_setup_connect_listView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if (ssid.equals(((WifiInfo) adapter.getChild(group, child)).getSsid())) {
                    // The packed position of the child is turned into a flat list position, which
                    // is what `performItemClick` expects; the id passed is the child index.
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), child);
                    return;
                }
            }
        }
        // Reached when the scan has no router of that name, for example if a stage filtered it
        // out.
        throw new AssertionError("no router " + ssid);
    }

    private static void typePassword(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.et_wifi_psd)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aDeviceJoinedThroughItsAccessPointReachesTheRouterAndTheCloudAndIsNamed() throws Exception {
        signUp("ada@example.com", "pw");
        LedControllerStandIn device = lan.device("127.0.0.212", "AABBCC000212", 9, 5577);
        // The device joins the router only with this name and password, so a wrong password leaves
        // it off the router.
        device.setRouter("HomeWifi", "secret");
        device.setCloud(server);
        ActivitySetupConnectRouter routers = joinAccessPoint("127.0.0.212", "AABBCC000212");

        pickRouter(routers, "HomeWifi");
        typePassword("secret");
        ActivitySetupRouterCheck check = next(routers, ActivitySetupRouterCheck.class, 10000);
        assertEquals("HomeWifi", device.getSetting("WSSSID"));
        // The router's WPA2-PSK with CCMP capability becomes "WPA2PSK,AES" ahead of the password
        // in the module's key setting.
        assertEquals("WPA2PSK,AES,secret", device.getSetting("WSKEY"));
        assertEquals("STA", device.getSetting("WMODE"));

        joinWifi("HomeWifi", "127.0.0.1"); // the module restarts, the phone falls back to the router
        ActivitySetupRouterOK ok = next(check, ActivitySetupRouterOK.class, 20000);
        assertEquals("on", device.getSetting("RMTEN")); // found on the router, its remote access is turned on
        ((EditText) ok.findViewById(R.id.a_setup_ok_etName)).setText("Porch");
        ok.findViewById(R.id.a_setup_ok_btnFinish).performClick();
        LanFixture.idleUntil(() -> shadowOf(ok).peekNextStartedActivity() != null, 10000);
        Intent home = shadowOf(ok).getNextStartedActivity();
        assertEquals(WelrerioBleFlutterActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("ACTION_WIFI_CHANGE", home.getAction());
        // The cloud's list of bound devices is read through the signed-up account; this single
        // device is the first entry.
        SOModuleItem bound = await(ServerApi.getBindDevicesAndState()).get(0);
        assertEquals("AABBCC000212", bound.macAddress);
        assertEquals("Porch", bound.deviceName);
        assertEquals("Porch", DeviceManager.findDeviceInfo("AABBCC000212", ok).getDeviceName()); // stored on the phone too

        // The remote settings screen gets the same device record the OK screen was started with.
        Intent remote = new Intent(ok, ActivitySettingRemote.class).putExtra("BaseDeviceInfo", ok.getIntent().getSerializableExtra("BaseDeviceInfo"));
        ActivitySettingRemote screen = Robolectric.buildActivity(ActivitySettingRemote.class, remote).setup().get();
        TextView status = screen.findViewById(R.id.a_setting_remote_tvRemoteStatus);
        // The status reads online only after the cloud reports the bound device, which needs the
        // remote access enabled during setup.
        LanFixture.idleUntil(() -> screen.getString(R.string.ETAcctCell_HasBound_Online).contentEquals(status.getText()), 5000);
        assertTrue(((CheckBox) screen.findViewById(R.id.a_setting_remote_chkOpenRemote)).isChecked());
    }

    @Test
    public void aFiveGhzRouterIsConfirmedAndAMissedRouterOrAWrongPasswordEndsTheCheck() throws Exception {
        signUp("bo@example.com", "pw");
        LedControllerStandIn device = lan.device("127.0.0.213", "AABBCC000213", 9, 5577);
        device.setRouter("HomeWifi", "secret");
        device.setCloud(server);
        ActivitySetupConnectRouter routers = joinAccessPoint("127.0.0.213", "AABBCC000213");

        pickRouter(routers, "HomeWifi5G");
        AlertDialog fiveGhz = ShadowAlertDialog.getLatestAlertDialog();
        // Picking a 5 GHz router first shows this warning; the negative button turns the pick
        // down.
        assertEquals(routers.getString(R.string.is_5ghz_network), shadowOf(fiveGhz).getMessage().toString());
        fiveGhz.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(fiveGhz, ShadowAlertDialog.getLatestAlertDialog()); // no password asked
        pickRouter(routers, "HomeWifi");
        typePassword("wrong");
        ActivitySetupRouterCheck check = next(routers, ActivitySetupRouterCheck.class, 10000);
        assertEquals("STA", device.getSetting("WMODE"));

        joinWifi("OtherWifi", "127.0.0.1"); // the phone falls back to another network than the router
        View wifiSettings = check.findViewById(R.id.a_setup_router_check_btnWiFiSetting);
        LanFixture.idleUntil(() -> wifiSettings.getVisibility() == View.VISIBLE, 20000); // the router stage times out
        TextView content = check.findViewById(R.id.a_setup_router_check_tvContent2);
        // The text names the router the device was sent to, while the phone sits on another
        // network.
        assertEquals("The device is joining HomeWifi…", content.getText().toString());

        wifiSettings.performClick();
        joinWifi("HomeWifi", "127.0.0.1");
        // The Wi-Fi settings button starts the system's settings screen; the result is delivered
        // by hand, as returning from it would do.
        shadowOf(check).receiveResult(shadowOf(check).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The failure text repeats both the router and the password the user typed.
        String failed = "The device could not join HomeWifi with the password wrong.";
        LanFixture.idleUntil(() -> failed.contentEquals(content.getText()), 30000); // never found on the router
        assertEquals(View.VISIBLE, check.findViewById(R.id.a_setup_router_check_btnReset).getVisibility());
        // A device never found on the router is never bound in the cloud.
        assertTrue(await(ServerApi.getBindDevicesAndState()).isEmpty());
    }

    @Test
    public void aPhoneThatLeavesTheAccessPointForAWifiWithADollarInItsNameIsToldWhichWifiItJoined() throws Exception {
        // Pointing the module address at a host with no server keeps the module read pending, so
        // the network change below comes while it waits.
        ATCommandService.apModuleAddress = "127.0.0.223"; // nothing answers there
        joinWifi("LEDnet000223", "127.0.0.1");
        ActivityController<AddDeviceActivity> add = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        Dialog waiting = ShadowDialog.getLatestDialog();
        // The first dialog is replaced once the module read starts, which is the moment to change
        // networks.
        LanFixture.idleUntil(() -> ShadowDialog.getLatestDialog() != waiting, 5000); // the module is being read
        joinWifi("Cafe$1", "127.0.0.1"); // meanwhile Android moves the phone to a café's Wi-Fi
        LanFixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
        // The dollar sign matters: passed as replacement text to `replaceAll`, "$1" would be read
        // as a group reference. The title must show the network name exactly as it is.
        assertEquals("The phone joined Cafe$1 instead of the device.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        add.pause().stop().destroy();
    }

    @Test
    public void aModuleThatDoesNotAnswerOrACloudThatDoesNotBindTimesOut() throws Exception {
        ATCommandService.apModuleAddress = "127.0.0.214"; // nothing answers there
        joinWifi("LEDnet000214", "127.0.0.1");
        ActivityController<AddDeviceActivity> add = Robolectric.buildActivity(AddDeviceActivity.class).setup();
        LanFixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 40000); // read twice, retried three times
        assertEquals("The device on LEDnet000214 did not answer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        add.pause().stop().destroy();

        signUp("cy@example.com", "pw");
        lan.device("127.0.0.215", "AABBCC000215", 9, 5577);
        ActivitySetupConnectRouter routers = joinAccessPoint("127.0.0.215", "AABBCC000215");
        pickRouter(routers, "HomeWifi");
        typePassword("secret");
        ActivitySetupRouterCheck check = next(routers, ActivitySetupRouterCheck.class, 10000);
        server.stop(); // the cloud cannot be reached: the bind is retried until its stage times out
        joinWifi("HomeWifi", "127.0.0.1");
        // Up to 40000 ms, since the bind is retried until its stage gives up before the naming
        // screen opens.
        ActivitySetupRouterOK ok = next(check, ActivitySetupRouterOK.class, 40000);
        BaseDeviceInfo added = (BaseDeviceInfo) ok.getIntent().getSerializableExtra("BaseDeviceInfo");
        // Without a cloud bind the device is still added, with remote status not found but local
        // status connected at its LAN address.
        assertEquals(BaseDeviceInfo.ConnectionStatusRemote.RemoteNotFound, added.getConnectionStatusRemote());
        assertEquals(BaseDeviceInfo.ConnectionStatusLocal.LocalConnected, added.getConnectionStatusLocal());
        assertEquals("127.0.0.215", added.getIpAddress());
    }
}
