/*
 * Opens a connected controller's information screen and checks three things in turn. It checks the
 * module and firmware versions read from the device, a rename that updates both the screen and the
 * manager's record, and the link to the accessibility screen. The device info is passed as the
 * `BaseDeviceInfo` extra taken from the loading manager, so the screen works on the connected
 * device's own record. The base class provides the cloud server that the screen's firmware check
 * calls.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.activity.DeviceInfo.AccessibilityActivity;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.devicehttp.CloudTestBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A controller's information screen, opened with the device as its extra.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends CloudTestBase { // its firmware check goes to the cloud stand-in
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void theScreenShowsTheModulesFirmwareRenamesTheDeviceAndOpensItsAccessibility() throws Exception {
        lan.device("127.0.0.166", "AABBCC000166", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.166", null);
        LanFixture.idleUntil(() -> LanFixture.isConnected(manager, "AABBCC000166"), 10000);
        // The extra is the manager's record of this mac, the same object type the screen's
        // starters pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceInfoActivity.class)
                .putExtra("BaseDeviceInfo", manager.findDeviceInfoByMacAddress("AABBCC000166"));
        DeviceInfoActivity screen = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
        TextView info = screen.findViewById(R.id.tv_module_info);
        LanFixture.idleUntil(() -> "04.v9".contentEquals(info.getText()), 5000); // AT+LVER 04_09 of the module, LED version 9

        screen.findViewById(R.id.layout_device_name).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Desk");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted to the main looper; idling runs it before the name
        // is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Desk", ((TextView) screen.findViewById(R.id.tv_device_name)).getText().toString());
        // The rename must reach the manager's record as well as the label, or other screens would
        // keep the old name.
        assertEquals("Desk", manager.findDeviceInfoByMacAddress("AABBCC000166").getName());

        screen.findViewById(R.id.layout_accessibility).performClick();
        Intent accessibility = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccessibilityActivity.class.getName(), accessibility.getComponent().getClassName());
        // `isShown` also needs every parent visible, so this proves the accessibility screen lays
        // out its assist section.
        assertTrue(Robolectric.buildActivity(AccessibilityActivity.class, accessibility).setup().get().findViewById(R.id.ll_all_assist).isShown());
    }
}
