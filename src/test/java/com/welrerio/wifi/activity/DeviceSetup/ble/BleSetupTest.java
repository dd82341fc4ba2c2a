/*
 * Runs Bluetooth LE device setup against a simulated module and the cloud test server. Each test
 * grants location and Bluetooth permissions, opens the add page, waits for its LE scan, lets the
 * module advertise and taps the single result. The flow then either hands the module's MAC and
 * device info to the router screen, where a router and password are picked and the module is
 * polled until it is bound, or, after refused connections, falls back to the module's access
 * point. Teardown closes every connection and destroys the scan controller singleton, so one
 * test's scan or link does not carry into the next.
 */
package com.welrerio.wifi.activity.DeviceSetup.ble;

import static com.welrerio.testing.BleDeviceSide.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.ListView;

import com.PIX01.blev2.R;
import com.welrerio.testing.BleDeviceSide;
import com.welrerio.testing.BleModule;
import com.welrerio.wifi.COMM.ble.discover.BleScanController;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.activity.DeviceSetup.AddDeviceActivity;
import com.welrerio.wifi.activity.DeviceSetup.ble.device.DeviceConnectionManager;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleSetupTest extends CloudTestBase {

    @Before
    public void grant() {
        BleDeviceSide.forgetEarlierApps();
        // Without these permissions the add page could not start its LE scan or connect to the
        // module.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() {
        DeviceConnectionManager.closeAllConnections();
        BleScanController.getInstance().destroy();
    }

    /** The add page, scanning, with the module advertising. */
    private AddDeviceActivity openAddPage(BleModule module) throws Exception {
        // Gives the module this test's server, so the cloud settings it receives lead to the same
        // server that binding is checked on.
        module.server = server;
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        // The module advertises only once the page's LE scan is active, so that scan sees it.
        runUntil(() -> !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty(), 5000);
        module.advertise();
        ListView list = add.findViewById(R.id.a_setup_add_listView);
        // Exactly one entry is expected before the tap, so position 0 is this module.
        runUntil(() -> list.getAdapter().getCount() == 1, 3000);
        shadowOf(list).performItemClick(0);
        return add;
    }

    private static void pickRouter(Activity screen, String password) throws Exception {
        ListView routers = screen.findViewById(R.id.a_ble_router_listView);
        // Waits up to 5 s for the router list to fill, then requires exactly one entry; the
        // module's own network must already be filtered out.
        runUntil(() -> routers.getAdapter().getCount() > 0, 5000);
        assertEquals(1, routers.getAdapter().getCount());
        shadowOf(routers).performItemClick(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_wifi_psd)).setText(password);
        // The positive button sends the typed password, which the module records as
        // routerPassword.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aLegacyModulePickedOnTheAddPageGetsTheRouterAndCloudAndIsBound() throws Exception {
        signUp("ble@example.com", "pw");
        BleModule module = new BleModule("AA:BB:CC:00:01:98", "AABBCC000198", 1, 0xA2, 0);
        module.routers.put("HomeNet", "secret");
        // The module's own network is added so that the router screen can be seen to leave it out.
        module.routers.put("LEDnet000199", "");
        AddDeviceActivity add = openAddPage(module);

        // Connected and its network info read (legacy op 4): the router screen opens for it.
        runUntil(() -> shadowOf(add).peekNextStartedActivityForResult() != null, 5000);
        Intent next = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(ActivitySettingConnectRouterForBle.class.getName(), next.getComponent().getClassName());
        assertEquals("AABBCC000198", next.getStringExtra("MAC_ID"));
        assertEquals("A2_08", ((BaseDeviceInfo) next.getSerializableExtra("BaseDeviceInfo")).getFirmwareVersion());

        // The routers the module sees, its own kind left out; the cloud (op 1), then the router
        // (op 5); the checks read the network info until it is on the LAN and the cloud.
        ActivitySettingConnectRouterForBle screen = Robolectric.buildActivity(ActivitySettingConnectRouterForBle.class, next).setup().get();
        pickRouter(screen, "secret");
        // Allows 20 s, since setup covers several BLE round trips and repeated status reads.
        runUntil(screen::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("secret", module.routerPassword);
        // A positive port shows the cloud settings reached the module before the router step.
        assertTrue(module.cloud.get("port").getAsInt() > 0);
        List<SOModuleItem> bound = await(ServerApi.getBindDevicesAndState());
        assertEquals("AABBCC000198", bound.get(0).macAddress);
        // Binding also stores the device locally, where DeviceManager can find it by MAC.
        assertNotNull(DeviceManager.findDeviceInfo("AABBCC000198", RuntimeEnvironment.getApplication()));
    }

    @Test
    public void theSetupPollsTheModuleOverBleUntilItsLanAndCloudAreUpThenBindsIt() throws Exception {
        signUp("ble2@example.com", "pw");
        BleModule module = new BleModule("AA:BB:CC:00:01:96", "AABBCC000196", 2, 0x04, 0);
        module.routers.put("HomeNet", "secret");
        // Makes the module report the cloud as not reached on its first network report, which
        // forces the repeated read seen in the op list.
        module.cloudDelay = 1;
        AddDeviceActivity add = openAddPage(module);
        runUntil(() -> shadowOf(add).peekNextStartedActivityForResult() != null, 5000);
        Intent next = shadowOf(add).getNextStartedActivityForResult().intent;
        ActivitySettingConnectRouterForBle screen = Robolectric.buildActivity(ActivitySettingConnectRouterForBle.class, next).setup().get();
        pickRouter(screen, "secret");

        // Cloud (op 5), router (op 4) and its join state (op 3); then the network report (op 7),
        // read again 5 s later as the cloud was not yet reached, and the bind.
        runUntil(screen::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The first 7 is the read made on connecting, before the router screen; the last two are
        // the reports read until the cloud is reached.
        assertEquals(Arrays.asList(7, 1, 5, 4, 3, 7, 7), module.ops);
        assertEquals("AABBCC000196", await(ServerApi.getBindDevicesAndState()).get(0).macAddress);
    }

    @Test
    public void afterTwoFailedBleConnectionsTheModuleIsJoinedThroughItsAccessPoint() throws Exception {
        BleModule module = new BleModule("AA:BB:CC:00:01:99", "AABBCC000199", 2, 0xA2, 0);
        // The module refuses the first two BLE connections, which triggers the access-point
        // fallback.
        module.side.refuse = 2;
        ScanResult ap = new ScanResult();
        ap.SSID = "LEDnet000199";
        ap.BSSID = "aa:bb:cc:00:01:99";
        // An open network whose SSID matches the module lets the fallback find it among the Wi-Fi
        // scan results.
        ap.capabilities = "[ESS]";
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
        openAddPage(module);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A registered network callback shows that the app has asked to join the access point.
        runUntil(() -> !shadowOf(connectivity).getNetworkCallbacks().isEmpty(), 5000);
        // Zero connections confirms that no BLE link succeeded before the fallback.
        assertEquals(0, module.side.connections);
    }
}
