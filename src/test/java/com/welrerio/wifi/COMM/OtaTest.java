/*
 * Runs a firmware update of a LAN controller from the update screen, against the device and the
 * test cloud server. A signed-up user's saved record and a connected device supply the screen's
 * module details, and the same intent then starts the screen twice. The first start comes before
 * the server offers anything and must end on the failure view. After the server offers 04_0A, the
 * second start must bring the device to that version and report success to the server once. It
 * must also leave the module and its remote access as they were.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.activity.DeviceInfo.OTAActivity;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.devicehttp.CloudTestBase;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A LAN controller's firmware update, as the device info screen starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class OtaTest extends CloudTestBase {
    /**
     * A fresh fixture for each test supplies the LAN device and the connection manager used below.
     */
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void theFirmwareIsUpdatedOverTheLanAndANotNewerOneIsRefused() throws Exception {
        signUp("otto@example.com", "pw");
        // The record is saved before the manager connects, so the MAC and firmware version the
        // later steps look up already exist.
        BaseDeviceInfo record = DeviceFactory.createDevice(0x04, null); // as the setup stores it
        record.setMacAddress("AABBCC000165");
        record.setFirmwareVersion("04_09");
        DeviceManager.saveDevice(record, RuntimeEnvironment.getApplication(), true);
        LedControllerStandIn device = lan.device("127.0.0.165", "AABBCC000165", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.165", null);
        // The screen reads its module details from the manager's device info, so the device must
        // be connected first.
        LanFixture.idleUntil(() -> LanFixture.isConnected(manager, "AABBCC000165"), 10000);
        BaseDeviceInfo lamp = manager.findDeviceInfoByMacAddress("AABBCC000165");
        // Both starts below reuse this intent, so each screen gets the same module details, MAC
        // and a TimeOut of 60.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OTAActivity.class)
                .putExtra("ModuleDetailInfo", lamp.getModuleDetailInfo(lamp.getModuleType()))
                .putExtra("macAddress", "AABBCC000165").putExtra("TimeOut", 60);

        OTAActivity refused = Robolectric.buildActivity(OTAActivity.class, intent).setup().get(); // nothing newer yet
        // The failure view turning visible is the only sign checked that the update was refused.
        LanFixture.idleUntil(() -> refused.findViewById(R.id.sv_fail).getVisibility() == View.VISIBLE, 5000);

        server.setNewFirmware("AK001-ZJ2101", "04_0A", 10, 9);
        OTAActivity ota = Robolectric.buildActivity(OTAActivity.class, intent).setup().get();
        // The device's LVER setting changing is what shows the new firmware reached the module.
        LanFixture.idleUntil(() -> "04_0A".equals(device.getSetting("LVER")), 5000);
        // the version the module reports is polled from 15 s on, and the upgrade then reported
        LanFixture.idleUntil(() -> server.getRequestCount("upgradeSuccess") == 1, 40000);
        // After a successful upgrade the failure view must not have appeared on the second screen.
        assertEquals(View.GONE, ota.findViewById(R.id.sv_fail).getVisibility());
        assertEquals("AK001-ZJ2101", lamp.getModuleId()); // the same module: remote access left off
        assertEquals("off", device.getSetting("RMTEN"));
    }
}
