/*
 * Tests BleScanController's add, list and whitelist scans against BLE modules. Each test counts
 * the radio's running scans through the shadow BluetoothLeScanner. Modules differ in device type
 * (their fourth argument) and their last argument. After advertising, the main looper is idled so
 * scan results are delivered before the asserts. Each timed scan is checked to stop by sleeping
 * 1.3 s after a one-second start. Bluetooth on/off broadcasts check that the whitelist scan stops
 * and restarts with the adapter.
 */
package com.welrerio.wifi.COMM.ble.discover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.welrerio.testing.BleModule;
import com.welrerio.testing.BleDeviceSide;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleScanTest {
    private BleScanController scan;

    @Before
    public void setUp() {
        BleDeviceSide.forgetEarlierApps();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After
    public void tearDown() {
        scan.destroy();
    }

    /**
     * Counts the scans registered with the shadow LE scanner, which is how the tests see whether
     * the controller's radio scan is running.
     */
    private static int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    /**
     * Sends the adapter state broadcast a real radio would send, then idles the main looper so
     * receivers act before the assert.
     */
    private static void bluetooth(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> macs(List<WifiInfo> list) {
        List<String> macs = new ArrayList<>();
        // Each entry is cast to BleWifiInfo, so the lists are expected to hold only BLE entries.
        list.forEach(info -> macs.add(((BleWifiInfo) info).getMacAddress()));
        return macs;
    }

    @Test
    public void addAndListScansKeepNewSupportedControllersAndTheListScanStopsOnTime() throws Exception {
        BleModule fresh = new BleModule("AA:BB:CC:00:01:90", "AABBCC000190", 2, 0xA2, 0);
        BleModule unsupported = new BleModule("AA:BB:CC:00:01:91", "AABBCC000191", 2, 0x77, 0);
        // These three differ only in device type and last argument. Only fresh is kept: 0x77 is
        // dropped as unsupported, and joined, with last argument 2, is dropped too.
        BleModule joined = new BleModule("AA:BB:CC:00:01:92", "AABBCC000192", 2, 0xA2, 2);
        scan = BleScanController.getInstance();
        scan.startAddScan();
        scan.startListScan(1);
        fresh.advertise();
        unsupported.advertise();
        joined.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("AABBCC000190"), macs(scan.getBleWifiList()));
        assertEquals(Arrays.asList("AABBCC000190"), macs(scan.getWifiList()));
        BleWifiInfo found = (BleWifiInfo) scan.getBleWifiList().get(0);
        assertEquals(0xA2, found.getDeviceType());
        // getBleAddress keeps the colon form given to the module, while getMacAddress returns the
        // plain form.
        assertEquals("AA:BB:CC:00:01:90", found.getBleAddress());

        // The add scan is stopped by hand; the list scan keeps the radio scanning for its second.
        scan.stopAddScan();
        // After the add scan stops, one radio scan is still active, the list scan started with 1.
        // The 1300 ms sleep outlasts that second, so none remain.
        assertEquals(1, activeScans());
        Thread.sleep(1300);
        assertEquals(0, activeScans());
    }

    @Test
    public void theWhitelistScanReportsListedJoinedControllersOnceAndStopsOnTime() throws Exception {
        BleModule listed = new BleModule("AA:BB:CC:00:01:93", "AABBCC000193", 2, 0x04, 2);
        BleModule listedNew = new BleModule("AA:BB:CC:00:01:94", "AABBCC000194", 2, 0x04, 0);
        BleModule other = new BleModule("AA:BB:CC:00:01:95", "AABBCC000195", 2, 0x04, 2);
        List<String> reported = new ArrayList<>();
        scan = BleScanController.getInstance();
        scan.setListener(device -> reported.add(device.getMacAddress()));
        // Only listed is reported, and once, though it advertises twice. listedNew is on the list
        // but has last argument 0, and other is not on the list.
        scan.startScan(1, Arrays.asList("AABBCC000193", "AABBCC000194"));
        listed.advertise();
        listed.advertise();
        listedNew.advertise();
        other.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("AABBCC000193"), reported);

        // Bluetooth going off stops the radio's scan, and coming back on starts it again.
        bluetooth(BluetoothAdapter.STATE_OFF);
        // Turning Bluetooth off leaves no active scan. Turning it back on restarts the whitelist
        // scan, which still stops when its second ends.
        assertEquals(0, activeScans());
        bluetooth(BluetoothAdapter.STATE_ON);
        assertEquals(1, activeScans());
        Thread.sleep(1300);
        assertEquals(0, activeScans());
    }
}
