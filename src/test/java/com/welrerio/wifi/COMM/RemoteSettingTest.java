/*
 * Checks two module settings screens against a LAN controller, with no cloud account involved. One
 * test turns remote access on without a password and expects the device's RMTEN setting to read
 * on. The other renames and secures the module's access point, then confirms a restart. Both tests
 * connect the manager before opening a screen and wait for each device setting to change, rather
 * than reading it at once.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.CheckBox;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivitySettingAp;
import com.welrerio.wifi.ActivitySettingRemote;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteSettingTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void remoteAccessTurnedOnWithoutAPasswordReachesTheModuleAsOn() throws Exception {
        LedControllerStandIn device = lan.device("127.0.0.60", "AABBCC000060", 0x04, 5, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.60", null);
        idleUntil(() -> isConnected(manager, "AABBCC000060"), 10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivitySettingRemote.class)
                .putExtra("BaseDeviceInfo", manager.findDeviceInfoByMacAddress("AABBCC000060"));
        ActivitySettingRemote screen = Robolectric.buildActivity(ActivitySettingRemote.class, intent).setup().get();
        CheckBox open = screen.findViewById(R.id.a_setting_remote_chkOpenRemote);
        idleUntil(open::isEnabled, 5000); // the module's remote settings are loaded first
        open.performClick();

        idleUntil(() -> "on".equals(device.getSetting("RMTEN")), 5000);
        assertEquals("on", device.getSetting("RMTEN"));
    }

    @Test
    public void theAccessPointShownIsRenamedAndSecuredAndTheModuleRestarts() throws Exception {
        LedControllerStandIn device = lan.device("127.0.0.61", "AABBCC000061", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.61", null);
        idleUntil(() -> isConnected(manager, "AABBCC000061"), 10000);
        ActivitySettingAp screen = Robolectric.buildActivity(ActivitySettingAp.class).setup().get();
        TextView ssid = screen.findViewById(R.id.a_setting_ap_tvSSID);
        // The SSID label shows the device's current WAP value after an "SSID: " prefix, so a match
        // means the settings have loaded.
        idleUntil(() -> ("SSID: " + device.getSetting("WAP")).contentEquals(ssid.getText()), 5000);

        screen.findViewById(R.id.a_setting_ap_btnAPChange).performClick();
        View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) dialog.findViewById(R.id.pop_ap_setting_etSuffix)).setText("Hall");
        ((CheckBox) dialog.findViewById(R.id.pop_ap_setting_chkSecurity)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.pop_ap_setting_etPassword)).setText("12345678");
        // Saving sends a name made of a fixed prefix plus the typed suffix. It also sends a key of
        // security mode, cipher and password joined by commas, as the next checks show.
        dialog.findViewById(R.id.pop_ap_setting_btnSave).performClick();
        idleUntil(() -> "LEDnetHall".equals(device.getSetting("WAP")), 5000);
        assertEquals("WPA2PSK,AES,12345678", device.getSetting("WAKEY"));
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000); // restart now?
        // Confirming the restart question is what brings up the progress dialog waited for next.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog, 5000); // the module restarts
    }
}
