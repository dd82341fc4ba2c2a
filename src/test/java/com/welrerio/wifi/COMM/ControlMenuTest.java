/*
 * Opens a controller's screen through Robolectric and works its menu and timers against LanFixture
 * controllers, plus the server from CloudTestBase in the cloud cases. open stores a setup record
 * before found starts loading, waits for the device to be ready and builds the control screen from
 * an intent like MainFragment's. next and pick follow the screens and list pickers that the test
 * taps. The timer checks read the controller's table as 7-byte entries, 56 bytes for eight, with
 * byte 6 of an entry 0x23 for switching on and 0x24 for off.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.ready;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.PIX01.blev2.R;
import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.ActivityCMDTimerEditorDelay;
import com.welrerio.wifi.ActivityCMDTimerEditorDigitalLights;
import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.ActivityTabBase;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.ActivityTabForSwitch;
import com.welrerio.wifi.COMM.Protocol.PowerCommandBuilder;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.Model.TimerDetailItem;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.activity.NewSymphony.SymphonyColorCalibrationActivity;
import com.welrerio.wifi.activity.OTA.DeviceOtaActivity;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import common.utils.hex.HexUtil;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A controller's screen menu and its timers, against the LAN device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlMenuTest extends CloudTestBase {
    @Rule
    public final LanFixture lan = new LanFixture();
    /**
     * Set by found, so a test reads the controller and manager behind the screen it opened last.
     */
    private LedControllerStandIn device;
    private ConnectionManager manager;

    /** The screen of a controller of the type set up before, opened as MainFragment opens it. */
    private ActivityTabBase open(String ip, String mac, int type) throws Exception {
        BaseDeviceInfo record = DeviceFactory.createDevice(type, null); // as the setup stores it
        record.setMacAddress(mac);
        // For type 0x04 the format gives 04_09, the stored version that the update test expects
        // the server's 04_0A to be offered over.
        record.setFirmwareVersion(String.format("%02X_09", type));
        DeviceManager.saveDevice(record, RuntimeEnvironment.getApplication(), true);
        return found(ip, mac, type);
    }

    /** The screen of a controller found on the LAN, with no stored setup record. */
    private ActivityTabBase found(String ip, String mac, int type) throws Exception {
        // This record is not stored; it only names the control activity class for the intent.
        BaseDeviceInfo record = DeviceFactory.createDevice(type, null);
        device = lan.device(ip, mac, type, 9, 5577);
        manager = lan.startLoading(ip, null);
        // A control screen opened for a MAC the manager has not found finishes at once, as
        // ControlScreenTest shows, so the wait comes before the build.
        LanFixture.idleUntil(() -> ready(manager, mac), 10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), record.getControlActivityClass())
                .putExtra("DEVICE_TITLE", "Lamp").putExtra("DEVICE_TYPE", type)
                .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of(mac)));
        // asSubclass throws ClassCastException if the type's control activity is not an
        // ActivityTabBase.
        return Robolectric.buildActivity(record.getControlActivityClass().asSubclass(ActivityTabBase.class), intent).setup().get();
    }

    /** The screen the activity started last, built from its intent. */
    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so a started screen can
        // be followed only once. Callers that also need the intent for receiveResult peek at it
        // first.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Taps the entry of the latest list picker that shows text. */
    private static void pick(String text) {
        // Only the most recent popup window is searched, so the picker has to be the last one
        // shown.
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_list_picker_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(((ListValueItem) list.getAdapter().getItem(i)).name)) {
                // Entries match only on the exact ListValueItem name, such as a localised string
                // or a formatted duration.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    @Test
    public void aTimerIsAddedEditedAndDeletedFromTheScreensTimerList() throws Exception {
        ActivityTabBase screen = open("127.0.0.155", "AABBCC000155", 0x04);
        shadowOf(screen).clickMenuItem(R.id.menu_command_base_Timer);
        ActivityCMDTimerList list = next(screen, ActivityCMDTimerList.class).get();
        ListView rows = list.findViewById(R.id.a_timer_list_listView);
        // The empty-list label is waited for, so the add starts against a table with no timers.
        LanFixture.idleUntil(() -> list.findViewById(R.id.a_timer_list_tvNoTimer).getVisibility() == View.VISIBLE, 5000);

        list.findViewById(R.id.a_timer_list_btnAddTimer).performClick();
        // Peeked rather than taken, so next below can still consume it and the list can later be
        // answered with the editor's result for this same intent.
        Intent request = shadowOf(list).peekNextStartedActivity();
        ActivityController<ActivityCMDTimerEditorDigitalLights> editor = next(list, ActivityCMDTimerEditorDigitalLights.class);
        ((NumberPicker) editor.get().findViewById(R.id.a_timer_editor_npHour)).setValue(7);
        ((NumberPicker) editor.get().findViewById(R.id.a_timer_editor_npMinute)).setValue(30);
        ((CheckBox) editor.get().findViewById(R.id.a_timer_editor_cbDay1)).setChecked(true);
        editor.get().findViewById(R.id.a_timer_editor_btnSave).performClick();
        LanFixture.idleUntil(() -> editor.get().isFinishing(), 5000);
        // on, a time of day, 07:30, Mondays, the whole device, switching on
        assertArrayEquals(new byte[]{1, 0, 7, 30, 1, 0, 0x23}, Arrays.copyOf(device.getTimers(), 7));
        // The list and editor were built separately, so the editor's result intent is handed to
        // the list by hand; the row count is checked only after that.
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(editor.get()).getResultIntent());
        assertEquals(1, rows.getAdapter().getCount());

        rows.performItemClick(null, 0, 0);
        pick(list.getString(R.string.TIMER_Item_Edit));
        request = shadowOf(list).peekNextStartedActivity();
        ActivityController<ActivityCMDTimerEditorDigitalLights> edit = next(list, ActivityCMDTimerEditorDigitalLights.class);
        ((RadioGroup) edit.get().findViewById(R.id.a_timer_editor_rgAction)).check(R.id.a_timer_editor_rbOff);
        edit.get().findViewById(R.id.a_timer_editor_btnSave).performClick();
        // Byte 6 of the first entry turning to 0x24 while byte 7, the start of the second entry,
        // stays 0 shows that the edit replaced the timer instead of adding one.
        LanFixture.idleUntil(() -> device.getTimers()[6] == 0x24, 5000); // the same timer, now switching off
        assertEquals(0, device.getTimers()[7]);
        shadowOf(list).receiveResult(request, Activity.RESULT_OK, shadowOf(edit.get()).getResultIntent());

        rows.performItemClick(null, 0, 0);
        pick(list.getString(R.string.TIMER_Item_Delete));
        // Deleting the only timer leaves all 56 bytes of the table zero; the list row goes after
        // that.
        LanFixture.idleUntil(() -> Arrays.equals(new byte[56], device.getTimers()), 5000);
        LanFixture.idleUntil(() -> rows.getAdapter().getCount() == 0, 5000);
    }

    @Test
    public void theMenuOffersNewerFirmwareSwitchesTheControllerAndDelaysItsSwitch() throws Exception {
        signUp("tom@example.com", "pw");
        // The server offers 04_0A for this module id, newer than the 04_09 that open stores, so an
        // update dialog is expected on the screen.
        server.setNewFirmware("AK001-ZJ2101", "04_0A", 10, 9);
        ActivityTabBase screen = open("127.0.0.156", "AABBCC000156", 0x04);
        LanFixture.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's click start DeviceOtaActivity before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent ota = shadowOf(screen).getNextStartedActivity();
        assertEquals(DeviceOtaActivity.class.getName(), ota.getComponent().getClassName());
        assertEquals("AABBCC000156", ota.getStringExtra("macAddress"));

        shadowOf(screen).clickMenuItem(R.id.menu_command_base_Switch);
        LanFixture.idleUntil(() -> !device.isOn(), 5000);
        shadowOf(screen).clickMenuItem(R.id.menu_command_base_Delay);
        // Two pickers in turn: first the delay's kind, then its length, with the text built by the
        // same formatDuration the screen uses.
        pick(screen.getString(R.string.str_switch_delay_auto_on_off));
        pick(ApModeChecker.formatDuration(screen, 10));
        // toggle after 10 s, with a 2 s fade
        byte[] delayed = PowerCommandBuilder.buildUniteCommand(0x25, 0, 0, 0, 0, 0, 200, 10);
        // Every packet the controller received is searched, as other commands reach it before the
        // delayed one.
        LanFixture.idleUntil(() -> device.getReceived().stream().anyMatch(data -> Arrays.equals(data, delayed)), 5000);
    }

    @Test
    public void aControllerHoldingEightTimersIsOfferedNoNinth() throws Exception {
        ActivityTabBase screen = open("127.0.0.157", "AABBCC000157", 0x04);
        // Eight enabled on-timers with hours 0 to 7 fill the table; they go straight through the
        // manager, without the editor.
        ArrayList<TimerDetailItem> eight = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            TimerDetailItem timer = new TimerDetailItem();
            timer.setEnabled(true);
            timer.setHour(i);
            timer.setPowerOn(true);
            eight.add(timer);
        }
        manager.sendDataByDevice(manager.findDeviceInfoByMacAddress("AABBCC000157"), ProtocolCodec.buildSetTimersCommand(eight, false));
        // The last entry's action byte is at index 7 * 7 + 6 = 55, so 0x23 there shows the eighth
        // entry has been written.
        LanFixture.idleUntil(() -> device.getTimers()[55] == 0x23, 5000);
        shadowOf(screen).clickMenuItem(R.id.menu_command_base_Timer);
        ActivityCMDTimerList list = next(screen, ActivityCMDTimerList.class).get();
        ListView rows = list.findViewById(R.id.a_timer_list_listView);
        LanFixture.idleUntil(() -> rows.getAdapter().getCount() == 8, 5000);
        // With eight timers on the controller the add button is gone, so a ninth cannot be started
        // from the list.
        assertEquals(View.GONE, list.findViewById(R.id.a_timer_list_btnAddTimer).getVisibility());
    }

    @Test
    public void aSwitchShowsItsChannelsSwitchesOneAndKeepsADelayTimer() throws Exception {
        // found rather than open, so no setup record is stored and the screen and channel states
        // come from what the switch reports on the LAN.
        ActivityTabBase screen = found("127.0.0.158", "AABBCC000158", 0x95);
        assertEquals(ActivityTabForSwitch.class, screen.getClass());
        SwitchDeviceInfo plug = (SwitchDeviceInfo) manager.findDeviceInfoByMacAddress("AABBCC000158");
        assertTrue(plug.isChannel2On()); // as the switch reported
        screen.findViewById(R.id.rl_power2).performClick();
        // The tap on the second power row shows as byte 4 of the controller's state turning to
        // 0x24 while byte 3 stays 0x23.
        LanFixture.idleUntil(() -> device.getState()[4] == 0x24 && device.getState()[3] == 0x23, 5000);

        TabLayout tabs = screen.findViewById(R.id.a_command_tabLayout);
        tabs.getTabAt(2).select(); // delay
        // The pages are read from the screen's private field fragments, so renaming that field
        // breaks this test.
        List<Fragment> pages = ReflectionHelpers.getField(screen, "fragments");
        View delays = pages.get(2).getView();
        // The delay page's add button is waited for before the tap, since it shows only once that
        // page is ready.
        LanFixture.idleUntil(() -> delays.findViewById(R.id.a_timer_list_btnAddTimer).getVisibility() == View.VISIBLE, 5000);
        delays.findViewById(R.id.a_timer_list_btnAddTimer).performClick();
        ActivityController<ActivityCMDTimerEditorDelay> editor = next(screen, ActivityCMDTimerEditorDelay.class);
        ((NumberPicker) editor.get().findViewById(R.id.a_timer_editor_npMinute)).setValue(5);
        ((RadioGroup) editor.get().findViewById(R.id.a_timer_editor_rgChannel)).check(R.id.a_timer_editor_rbChannel3);
        editor.get().findViewById(R.id.a_timer_editor_btnSave).performClick();
        // on, a wait, 0 h 5 min, no week days, channel 3, switching off
        LanFixture.idleUntil(() -> Arrays.equals(new byte[]{1, 1, 0, 5, 0, 3, 0x24}, Arrays.copyOf(device.getTimers(), 7)), 5000);
    }

    @Test
    public void aChannelSwitchedOnTwoSwitchesIsStoredInEachAndTheirOtherChannelsKeepTheirOwnPower() throws Exception {
        // The second switch is given its own state reply through answer, so the two report
        // different channel 2 states.
        lan.device("127.0.0.221", "AABBCC000221", 0x95, 9, 5577);
        lan.device("127.0.0.222", "AABBCC000222", 0x95, 9, 5577)
                .answer(new byte[]{0x71, 0x24, 2, 0x0F, 0}); // the second switch's channel 2 is off
        // Both records are stored before loading starts, as setup would leave them.
        for (String mac : List.of("AABBCC000221", "AABBCC000222")) {
            BaseDeviceInfo record = DeviceFactory.createDevice(0x95, null); // as the setup stores them
            record.setMacAddress(mac);
            DeviceManager.saveDevice(record, RuntimeEnvironment.getApplication(), true);
        }
        manager = lan.startLoading("127.0.0.221", null);
        // Loading starts from the first address only, and the wait needs both switches ready
        // before the two-device screen opens.
        LanFixture.idleUntil(() -> ready(manager, "AABBCC000221") && ready(manager, "AABBCC000222"), 10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTabForSwitch.class)
                .putExtra("DEVICE_TITLE", "Switches").putExtra("DEVICE_TYPE", 0x95)
                .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of("AABBCC000221", "AABBCC000222")));
        ActivityTabBase screen = Robolectric.buildActivity(ActivityTabForSwitch.class, intent).setup().get();
        SwitchDeviceInfo first = (SwitchDeviceInfo) manager.findDeviceInfoByMacAddress("AABBCC000221");
        SwitchDeviceInfo second = (SwitchDeviceInfo) manager.findDeviceInfoByMacAddress("AABBCC000222");
        assertFalse(second.isChannel2On()); // as the switch reported

        screen.findViewById(R.id.rl_power1).performClick(); // channel 1 off, on both
        // Once the first switch shows channel 1 off, the second is checked at once. Channel 2 of
        // each has to keep what it reported: on for the first, off for the second.
        LanFixture.idleUntil(() -> !first.isChannel1On(), 5000);
        assertFalse(second.isChannel1On());
        assertTrue(first.isChannel2On());
        assertFalse(second.isChannel2On());
    }

    @Test
    public void aColourSetForADeviceOnlyInTheCloudGoesThroughTheServer() throws Exception {
        signUp("sue@example.com", "pw");
        // Bound only on the server; loading starts at an address with no LAN device, and the wait
        // is for the manager to list this MAC as OnLineRemoteOnly.
        bindDevice("AABBCC000159"); // type 04, not on the LAN
        manager = lan.startLoading("127.0.0.159", null);
        LanFixture.idleUntil(() -> manager.findDeviceInfoByMacAddress("AABBCC000159") != null
                && manager.findDeviceInfoByMacAddress("AABBCC000159").getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly, 10000);
        ActivityTabForRGB screen = LanFixture.colourScreen(0x04, "AABBCC000159").get();
        screen.findViewById(R.id.f_color_preview).performClick(); // the wheel's red, through the server
        // A request on either cloud endpoint counts as the colour having gone through the server.
        LanFixture.idleUntil(() -> server.getRequestCount("sendCommandBatch") + server.getRequestCount("sendRequestCommand") > 0, 5000);
        // The state is read back through the server. Java bytes are signed, so 0xFF would read as
        // -1 without the & 0xFF mask.
        byte[] state = HexUtil.hexToBytes(await(ServerApi.sendHexRequest("AABBCC000159", ProtocolCodec.buildStateQuery(), 14)));
        assertEquals(0xFF, state[6] & 0xFF);
        assertEquals(0, state[7]);
    }

    @Test
    public void aColourTemperatureDraggedForADeviceOnlyInTheCloudGoesThroughTheServerOnceTheFingerLifts() throws Exception {
        signUp("tom@example.com", "pw");
        // Type 0x0E is set on the module before binding, matching the DEVICE_TYPE of the
        // ActivityTabForBulb intent below.
        SOModuleItem bulb = module("AABBCC000224");
        bulb.deviceType = 0x0E;
        bindDevice(bulb);
        manager = lan.startLoading("127.0.0.224", null);
        LanFixture.idleUntil(() -> manager.findDeviceInfoByMacAddress("AABBCC000224") != null
                && manager.findDeviceInfoByMacAddress("AABBCC000224").getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly, 10000);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTabForBulb.class).putExtra("DEVICE_TITLE", "Lamp")
                .putExtra("DEVICE_TYPE", 0x0E).putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of("AABBCC000224")));
        View temperature = Robolectric.buildActivity(ActivityTabForBulb.class, intent).setup().get().findViewById(R.id.f_cct_temperatureView);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state: the finger
        // goes down at x 10 and moves to x 30 along the same row.
        temperature.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 5, 0));
        temperature.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 5, 0));
        assertNull(ShadowDialog.getLatestDialog()); // no server round, whose loading dialog would show, while the finger moves
        temperature.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 30, 5, 0));
        // Only once ACTION_UP has been sent is a server request expected.
        LanFixture.idleUntil(() -> server.getRequestCount("sendCommandBatch") + server.getRequestCount("sendRequestCommand") > 0, 5000);
    }

    @Test
    public void aStripsSettingOpensTheColourCalibrationOfIt() throws Exception {
        // 0xA2 is one of the strip types whose menu shows Setting in ControlScreenTest.
        ActivityTabBase screen = open("127.0.0.160", "AABBCC000160", 0xA2);
        shadowOf(screen).clickMenuItem(R.id.menu_command_base_Setting);
        Intent calibration = shadowOf(screen).getNextStartedActivity();
        assertEquals(SymphonyColorCalibrationActivity.class.getName(), calibration.getComponent().getClassName());
        // The calibration screen gets the same device list the control screen was opened with.
        assertEquals(List.of("AABBCC000160"), calibration.getStringArrayListExtra("GROUP_DEVICE_MAC"));
    }
}
