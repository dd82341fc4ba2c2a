/*
 * Opens a controller's settings screens with the same extras their starters give and checks what
 * each sends to or reads from the device. `connect` starts the device and the loading manager,
 * storing both in fields. It returns the intent, so a test can build the same screen twice and see
 * a saved value read back. `tap` idles after every click because the screens drop a second tap
 * that comes too soon. `channel` decodes the strip's colour for the calibration test.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.activity.DeviceInfo.deviceInfo.DeviceInfoActivity;
import com.welrerio.wifi.activity.ElectrificationReaction.ElectrificationReactionActivity;
import com.welrerio.wifi.activity.NewSymphony.SymphonyColorCalibrationActivity;
import com.welrerio.wifi.devicehttp.CloudTestBase;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A controller's settings screens against the LAN device stand-in: Wi-Fi strength, power-on
 * behaviour and a strip's colour order.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest extends CloudTestBase {
    @Rule
    public final LanFixture lan = new LanFixture();
    /**
     * Set by each `connect` call; read by `channel` and by the tests' checks on received commands.
     */
    private LedControllerStandIn device;
    private ConnectionManager manager;

    /** The intent that opens the screen for the connected controller at ip, with the extras its starter gives. */
    private Intent connect(Class<? extends Activity> screen, String ip, String mac, int type) throws Exception {
        device = lan.device(ip, mac, type, 9, 5577);
        manager = lan.startLoading(ip, null);
        LanFixture.idleUntil(() -> LanFixture.isConnected(manager, mac), 10000);
        // The screens need both the device record and a one-mac group list; a mutable `ArrayList`
        // is used because the extra takes one.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra("BaseDeviceInfo", manager.findDeviceInfoByMacAddress(mac))
                .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of(mac)));
    }

    /** A tap, then the main looper idles as between a user's taps (the screens' click bindings drop a second tap before that). */
    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The one channel the strip lights, from its state reply: 0 red, 1 green, 2 blue; -1 for another colour. */
    private int channel() {
        // State indexes 6, 7 and 8 hold the strip's three colour channels in this order.
        byte[] state = device.getState();
        for (int lit = 0; lit < 3; lit++) {
            // the hue goes in percent, so a primary comes back close to pure
            if ((state[6 + lit] & 0xFF) > 0xF0 && (state[6 + (lit + 1) % 3] & 0xFF) + (state[6 + (lit + 2) % 3] & 0xFF) < 0x20) {
                return lit;
            }
        }
        return -1;
    }

    @Test
    public void theInfoScreenShowsTheWifiStrengthTheModuleReads() throws Exception {
        Intent intent = connect(DeviceInfoActivity.class, "127.0.0.217", "AABBCC000217", 0x04);
        device.setWifiStrength(-47);
        // The strength is set before the screen is built, so the value the screen asks the module
        // for is already -47.
        TextView strength = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get().findViewById(R.id.tv_wifi_strength);
        LanFixture.idleUntil(() -> "-47 dBm".contentEquals(strength.getText()), 5000);
    }

    @Test
    public void thePowerOnBehaviourIsLoadedAndSavedOnTheDevice() throws Exception {
        Intent intent = connect(ElectrificationReactionActivity.class, "127.0.0.218", "AABBCC000218", 0x04);
        ElectrificationReactionActivity screen = Robolectric.buildActivity(ElectrificationReactionActivity.class, intent).setup().get();
        // The loading dialog closes once the current setting has been read; acting before then
        // would race the load.
        LanFixture.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000); // loaded
        assertEquals(View.VISIBLE, screen.findViewById(R.id.arrow_always_on).getVisibility());

        tap(screen, R.id.ll_memory_mode);
        tap(screen, R.id.ll_memory_mode_on);
        tap(screen, R.id.text_save);
        // The exact bytes expected for the chosen memory mode; each received command is compared
        // with them whole.
        byte[] saved = {(byte) 0xE0, 0x0C, 2, 1};
        LanFixture.idleUntil(() -> device.getReceived().stream().anyMatch(c -> Arrays.equals(saved, c)), 5000);

        // A second screen built from the same intent has no state from the first. A checked switch
        // therefore proves the setting was read back from the device.
        ElectrificationReactionActivity reopened = Robolectric.buildActivity(ElectrificationReactionActivity.class, intent).setup().get();
        CompoundButton memoryOn = reopened.findViewById(R.id.sw_memory_mode_on);
        LanFixture.idleUntil(memoryOn::isChecked, 5000);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.ll_memory_mode_content).getVisibility());
    }

    @Test
    public void aPowerOnBehaviourTheControllerCannotTakeIsReportedAndTheScreenStaysOpen() throws Exception {
        Intent intent = connect(ElectrificationReactionActivity.class, "127.0.0.220", "AABBCC000220", 0x04);
        ElectrificationReactionActivity screen = Robolectric.buildActivity(ElectrificationReactionActivity.class, intent).setup().get();
        LanFixture.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000); // loaded
        // With the device closed, the save cannot reach it, so the screen must report the failure
        // instead of closing.
        device.close(); // the controller goes away

        tap(screen, R.id.ll_memory_mode);
        tap(screen, R.id.text_save);
        // Waits up to 10000 ms for the save's progress dialog to close before checking the toast.
        LanFixture.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000); // the save is over
        assertEquals(screen.getString(R.string.java_SettingFailed_try_again), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theStripLightsEachChannelAndTakesTheColourOrderSeen() throws Exception {
        Intent intent = connect(SymphonyColorCalibrationActivity.class, "127.0.0.219", "AABBCC000219", 0xA2);
        SymphonyColorCalibrationActivity screen = Robolectric.buildActivity(SymphonyColorCalibrationActivity.class, intent).setup().get();
        // With the default order RGB, the first step lights channel 0.
        LanFixture.idleUntil(() -> channel() == 0, 5000); // the first channel of the order RGB
        tap(screen, R.id.rb_green); // the strip wired GRB shows green there
        tap(screen, R.id.btn_next);
        LanFixture.idleUntil(() -> channel() == 1, 5000);
        tap(screen, R.id.rb_red);
        tap(screen, R.id.btn_complete);

        // Finishing the calibration closes the screen at once; the sort command is checked
        // separately because it arrives over the network later.
        assertTrue(screen.isFinishing());
        // Green seen first and red second gives the order GRB, which the codec builds as sort
        // value 2.
        byte[] sort = ProtocolCodec.buildSortCommand(2); // GRB
        LanFixture.idleUntil(() -> device.getReceived().stream().anyMatch(c -> Arrays.equals(sort, c)), 5000);
        // Only `setup` is needed: the device's state, read through `channel`, shows what the new
        // screen lit first.
        Robolectric.buildActivity(SymphonyColorCalibrationActivity.class, intent).setup();
        LanFixture.idleUntil(() -> channel() == 1, 5000); // calibrated again, the first channel of GRB
    }
}
