package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static com.welrerio.wifi.COMM.LanFixture.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityMain;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.COMM.Protocol.PowerCommandBuilder;
import com.welrerio.wifi.Common.ApModeChecker;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.FragmentUniteControl;
import com.welrerio.wifi.MainFragment;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.activity.NewSymphony.SymphonySettingActivity;
import com.welrerio.wifi.activity.Scene.sceneEdit.SceneEditActivity;
import com.welrerio.wifi.adapter.GroupListAdapter;
import com.welrerio.wifi.database.DeviceManager;
import com.welrerio.wifi.database.DeviceNameStore;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The main list's rows, tapped as a user does, on controllers of the LAN device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    /**
     * A fresh fixture per test; every lan.device and lan.startLoading call below goes through it.
     */
    @Rule
    public final LanFixture lan = new LanFixture();

    /** The main list, once it has loaded the controllers again, read their state and shows them. */
    private static ActivityMain openList(ConnectionManager manager, String... macs) throws InterruptedException {
        // setup() takes the activity through creation to resumed, which attaches MainFragment
        // under R.id.a_main_fragment.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The fragment's deviceList is read once here; the wait below keeps checking this same
        // list object.
        List<BaseDeviceInfo> rows = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment), "deviceList");
        // A mac counts only when it is ready and the list holds the very object the manager
        // returns for it (identity, not equality). With no macs, allMatch on an empty stream is
        // true, so the wait ends at once.
        idleUntil(() -> Arrays.stream(macs).allMatch(mac -> ready(manager, mac)
                && rows.stream().anyMatch(row -> row == manager.findDeviceInfoByMacAddress(mac))), 10000);
        return main;
    }

    /**
     * The tests call this listener's methods directly instead of tapping row views; it is what the
     * list's rows report taps to.
     */
    private static GroupListAdapter.GroupActionListener rows(ActivityMain main) {
        MainFragment list = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment);
        return ReflectionHelpers.getField(list, "adapterListener");
    }

    /**
     * Matches on the first byte of each received message only, masked to 0 to 255, so a test can
     * expect 0x3B without casting to a negative byte.
     */
    private static boolean received(LedControllerStandIn device, int opcode) {
        return device.getReceived().stream().anyMatch(data -> (data[0] & 0xFF) == opcode);
    }

    /** Taps the entry of the list picker that shows text. */
    private static void pick(String text) {
        // Takes the most recently shown popup, so pick must follow the tap that opened the picker,
        // with no other popup in between.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView().findViewById(R.id.pop_list_picker_listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are compared by their ListValueItem name, so callers pass the displayed
            // text, for example a string resource or a formatted duration.
            if (text.equals(((ListValueItem) list.getAdapter().getItem(i)).name)) {
                // The view is null; position and id are both the index.
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Reaching here means no entry had that exact text.
        throw new AssertionError("no entry " + text);
    }

    /** Types text into the open input dialog, if it has a field, and confirms it. */
    private static void confirm(String text) {
        // Passing null is for dialogs with no text field, such as the delete confirmation;
        // otherwise the dialog's custom view must be an EditText.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the positive button posted, so callers can assert on the result right
        // after confirm.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String string(int id) {
        // Resolves a resource string in the app's default locale, so picks match the picker's
        // labels.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A group kept on the phone, as ActivityMain stores one without an account. */
    private static DeviceGroup group(ConnectionManager manager, String name, BaseDeviceInfo... devices) {
        // Each call makes a new group with a random unique id, so two groups with the same name
        // stay distinct.
        DeviceGroup group = new DeviceGroup();
        group.setUniId(UUID.randomUUID().toString());
        group.setName(name);
        group.setRemark("");
        group.setRecDate(System.currentTimeMillis());
        // Tied to the manager's user id, the same id openList's activity and scenes() load groups
        // and scenes for.
        group.setUserUniId(manager.getUserUniId());
        // Copied into an ArrayList so the group's device list can be changed later; List.of alone
        // could not be.
        group.setDevices(new ArrayList<>(List.of(devices)));
        // Saved before openList so the main list finds it when it loads.
        DeviceManager.saveGroup(RuntimeEnvironment.getApplication(), group);
        return group;
    }

    /** The name the phone keeps for the scene, if it keeps it. */
    private static List<String> scenes(ActivityMain main, ConnectionManager manager, SceneItem scene) {
        // Yields one name while the scene is kept and an empty list once it is deleted.
        return DeviceNameStore.loadScenes(main, manager.getUserUniId()).stream().filter(s -> s.getUniId().equals(scene.getUniId()))
                .map(SceneItem::getSceneName).collect(Collectors.toList());
    }

    private static List<DeviceGroup> groups(ActivityMain main) {
        return ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment), "groupList");
    }

    private static DeviceGroup shownGroup(ActivityMain main, String name, int members) throws InterruptedException {
        // Waits until a group with that name shows exactly members valid devices, then returns the
        // first group by that name.
        idleUntil(() -> groups(main).stream().anyMatch(g -> g.getName().equals(name) && g.getValidDevices().size() == members), 5000);
        return groups(main).stream().filter(g -> g.getName().equals(name)).findFirst().get();
    }

    @Test
    public void aGroupOfTwoColourControllersOpensAsTheColourGroupAndItsColourReachesBoth() throws Exception {
        // Two controllers that differ in their third argument, 0x04 and 0x08, grouped together.
        LedControllerStandIn ufo = lan.device("127.0.0.50", "AABBCC000050", 0x04, 9, 5577);
        LedControllerStandIn mini = lan.device("127.0.0.51", "AABBCC000051", 0x08, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.50", null);
        idleUntil(() -> ready(manager, "AABBCC000050") && ready(manager, "AABBCC000051"), 10000);
        // The group is built from the manager's own info objects, so openList's identity check
        // sees the same devices.
        group(manager, "Both", manager.findDeviceInfoByMacAddress("AABBCC000050"), manager.findDeviceInfoByMacAddress("AABBCC000051"));
        ActivityMain main = openList(manager, "AABBCC000050", "AABBCC000051");
        rows(main).onGroupClick(shownGroup(main, "Both", 2));

        // The group tap starts ActivityTabForRGB; the intent is read back and the screen built
        // from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTabForRGB.class.getName(), intent.getComponent().getClassName());
        // The group screen gets the type 0x10000000 rather than either member's own type.
        assertEquals(0x10000000, intent.getIntExtra("DEVICE_TYPE", 0));
        ActivityTabForRGB screen = Robolectric.buildActivity(ActivityTabForRGB.class, intent).setup().get();
        assertEquals(2, screen.getLocalDevices().size());
        screen.findViewById(R.id.f_color_preview).performClick(); // sends the wheel's red

        // Byte 7 of each state reaches 0 only after the colour command lands; then byte 6 must be
        // 0xFF and byte 8 zero on both, the same layout the MQTT test's red state uses.
        idleUntil(() -> ufo.getState()[7] == 0 && mini.getState()[7] == 0, 5000);
        for (LedControllerStandIn device : List.of(ufo, mini)) {
            byte[] state = device.getState();
            assertEquals(0xFF, state[6] & 0xFF);
            assertEquals(0, state[8]);
        }
    }

    @Test
    public void aControllerOfTheNewProtocolIsSwitchedWithTheUniteCommandAndAnOlderOneWithThePlainOne() throws Exception {
        LedControllerStandIn newer = lan.device("127.0.0.52", "AABBCC000052", 0x04, 10, 5577);
        LedControllerStandIn older = lan.device("127.0.0.53", "AABBCC000053", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.52", null);
        idleUntil(() -> ready(manager, "AABBCC000052") && ready(manager, "AABBCC000053"), 10000);
        ActivityMain main = openList(manager, "AABBCC000052", "AABBCC000053");
        BaseDeviceInfo newerDevice = manager.findDeviceInfoByMacAddress("AABBCC000052");
        // Both rows are switched off; the newer one must take 0x3B and the older one 0x71.
        rows(main).onDevicePowerClick(newerDevice, false);
        rows(main).onDevicePowerClick(manager.findDeviceInfoByMacAddress("AABBCC000053"), false);

        idleUntil(() -> !newer.isOn() && !older.isOn(), 5000);
        assertTrue(received(newer, 0x3B));
        assertFalse(received(newer, 0x71));
        assertTrue(received(older, 0x71));
        // Long press on the power button is offered only for the controller that answered to the
        // unite command.
        assertTrue(newerDevice.canLongPressPower());

        // The unite command tester, on the control screen of the newer controller, reports it.
        ActivityTabForRGB screen = LanFixture.colourScreen(0x04, "AABBCC000052").get();
        // commitNow attaches the fragment synchronously so its toast exists before the assertion.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentUniteControl()).commitNow();
        // Compared with the fragment's exact toast text.
        assertEquals("设备支持统一命令", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGroupIsSwitchedOffAndFadedOnFromItsRow() throws Exception {
        LedControllerStandIn one = lan.device("127.0.0.54", "AABBCC000054", 0x04, 9, 5577);
        LedControllerStandIn two = lan.device("127.0.0.55", "AABBCC000055", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.54", null);
        idleUntil(() -> ready(manager, "AABBCC000054") && ready(manager, "AABBCC000055"), 10000);
        group(manager, "Hall", manager.findDeviceInfoByMacAddress("AABBCC000054"), manager.findDeviceInfoByMacAddress("AABBCC000055"));
        ActivityMain main = openList(manager, "AABBCC000054", "AABBCC000055");
        DeviceGroup hall = shownGroup(main, "Hall", 2);

        // Switches both members off through the group row before fading them back on.
        rows(main).onGroupPowerClick(hall, false);
        idleUntil(() -> !one.isOn() && !two.isOn(), 5000);
        rows(main).onGroupPowerLongPress(hall, true);
        // The entry picked is the one formatted from 10; the expected command below carries 1000
        // steps of 10 ms, that is 10 000 ms.
        pick(ApModeChecker.formatDuration(main, 10));
        idleUntil(() -> one.isOn() && two.isOn(), 5000);
        // 3B 23, no colour or white, 1000 steps of 10 ms, no delay
        byte[] fade = PowerCommandBuilder.buildUniteCommand(0x23, 0, 0, 0, 0, 0, 1000, 0);
        // Only device one's messages are searched, for one message equal byte for byte to the
        // built fade.
        assertTrue(one.getReceived().stream().anyMatch(data -> Arrays.equals(data, fade)));
    }

    @Test
    public void aDeviceIsRenamedMovedAndSetUpAndAnOfflineOneDeletedFromItsMenu() throws Exception {
        lan.device("127.0.0.56", "AABBCC000056", 0x04, 9, 5577);
        LedControllerStandIn gone = lan.device("127.0.0.57", "AABBCC000057", 0x04, 9, 5577);
        // 0xA2 is the type that offers the Symphony setting and wiring type entries in the menu
        // below.
        LedControllerStandIn strip = lan.device("127.0.0.58", "AABBCC000058", 0xA2, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.56", null);
        idleUntil(() -> ready(manager, "AABBCC000056") && ready(manager, "AABBCC000057") && ready(manager, "AABBCC000058"), 10000);
        DeviceGroup kitchen = group(manager, "Kitchen");
        ActivityMain main = openList(manager, "AABBCC000056", "AABBCC000057", "AABBCC000058");
        // An empty group, waited for so the move-to-group picker lists it.
        shownGroup(main, "Kitchen", 0);
        BaseDeviceInfo lamp = manager.findDeviceInfoByMacAddress("AABBCC000056");

        rows(main).onDeviceLongPress(lamp);
        pick(string(R.string.txt_Rename));
        // The padded input shows that the name is trimmed before being set and stored.
        confirm(" Desk ");
        assertEquals("Desk", lamp.getName());
        // Checked in both the live device info and the phone's stored record.
        assertEquals("Desk", DeviceManager.findDevice("AABBCC000056", main).getName());

        rows(main).onDeviceLongPress(lamp);
        pick(string(R.string.txt_move_to_group));
        pick("Kitchen");
        // Filtering the lamp by the group's id returns it only once the move is saved.
        assertEquals(List.of(lamp), DeviceManager.getGroupDevices(main, kitchen.getUniId(), List.of(lamp)));

        rows(main).onDeviceLongPress(manager.findDeviceInfoByMacAddress("AABBCC000058"));
        pick(string(R.string.select_Symphony_setting));
        Intent setting = shadowOf(main).getNextStartedActivity();
        assertEquals(SymphonySettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals("AABBCC000058", setting.getStringExtra("mac"));
        rows(main).onDeviceLongPress(manager.findDeviceInfoByMacAddress("AABBCC000058"));
        pick(string(R.string.select_wiring_type));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pop_wiring_type__btnConfirm).performClick();
        idleUntil(() -> received(strip, 0x62), 5000); // the IC type and colour order

        gone.close();
        idleUntil(() -> !isConnected(manager, "AABBCC000057"), 10000);
        rows(main).onDeviceLongPress(manager.findDeviceInfoByMacAddress("AABBCC000057"));
        pick(string(R.string.txt_delete));
        // The delete confirmation has no text field, hence null.
        confirm(null);
        // Deletion removes the device from the manager and from the phone's stored devices.
        assertNull(manager.findDeviceInfoByMacAddress("AABBCC000057"));
        assertNull(DeviceManager.findDeviceInfo("AABBCC000057", main));
    }

    @Test
    public void aGroupAndASceneAreRenamedAssignedEditedAndDeletedFromTheirMenus() throws Exception {
        lan.device("127.0.0.59", "AABBCC000059", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.59", null);
        idleUntil(() -> ready(manager, "AABBCC000059"), 10000);
        group(manager, "Porch");
        // Kept directly in DeviceNameStore under the manager's user id, so the list shows it
        // without the editor.
        SceneItem scene = new SceneItem("Evening", manager.getUserUniId()); // as the scene editor keeps one
        DeviceNameStore.saveSceneItem(RuntimeEnvironment.getApplication(), scene);
        ActivityMain main = openList(manager, "AABBCC000059");
        // The same listener object is reused for every tap in this test.
        GroupListAdapter.GroupActionListener rows = rows(main);

        rows.onGroupLongPress(shownGroup(main, "Porch", 0));
        pick(string(R.string.txt_Rename));
        confirm("Garden");
        // The renamed group is found by its new name, proving the rename reached the fragment's
        // group list.
        rows.onGroupLongPress(shownGroup(main, "Garden", 0));
        pick(string(R.string.LIST_assign_device));
        PopupWindow select = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView devices = select.getContentView().findViewById(R.id.pop_device_select_listView);
        // Selects the only device, at position 0, before confirming; the group must then show one
        // valid device.
        devices.performItemClick(null, 0, 0);
        select.getContentView().findViewById(R.id.pop_device_select_btnConfirm).performClick();
        DeviceGroup garden = shownGroup(main, "Garden", 1);
        rows.onGroupLongPress(garden);
        // No dialog is confirmed after this pick; the group has to vanish from both the fragment
        // and the phone's stored groups.
        pick(string(R.string.txt_delete));
        idleUntil(() -> groups(main).stream().noneMatch(g -> g.getName().equals("Garden")), 5000);
        assertTrue(DeviceManager.loadGroups(main, manager.getUserUniId()).stream().noneMatch(g -> g.getUniId().equals(garden.getUniId())));

        rows.onSceneLongPress(scene);
        pick(string(R.string.txt_Rename));
        confirm("Night");
        assertEquals(List.of("Night"), scenes(main, manager, scene));
        rows.onSceneLongPress(scene);
        pick(string(R.string.txt_Edit));
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(SceneEditActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen gets the scene as a Serializable extra, compared by unique id.
        assertEquals(scene.getUniId(), ((SceneItem) edit.getSerializableExtra("SceneItem")).getUniId());
        rows.onSceneLongPress(scene);
        pick(string(R.string.txt_delete));
        // Scene deletion, like group deletion here, takes effect without confirm.
        assertEquals(List.of(), scenes(main, manager, scene));
    }

    @Test
    public void withNoControllerFoundTheListIsEmptyAndAGroupGetsNoDeviceToAssign() throws Exception {
        ConnectionManager manager = lan.startLoading("127.0.0.90", null); // nothing answers there
        group(manager, "Empty");
        // With no macs, openList returns as soon as the activity is set up.
        ActivityMain main = openList(manager);
        rows(main).onGroupLongPress(shownGroup(main, "Empty", 0));
        pick(string(R.string.LIST_assign_device));
        // Assigning with no devices shows the no_device toast instead of the device picker.
        assertEquals(string(R.string.no_device), ShadowToast.getTextOfLatestToast());
        List<BaseDeviceInfo> devices = ReflectionHelpers.getField(main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment), "deviceList");
        assertTrue(devices.isEmpty());
    }

    @Test
    public void theWiringTypeAndStripSettingsChosenReachTheDevices() throws Exception {
        LedControllerStandIn wired = lan.device("127.0.0.163", "AABBCC000163", 0x25, 9, 5577);
        LedControllerStandIn strip = lan.device("127.0.0.164", "AABBCC000164", 0xA2, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.163", null);
        idleUntil(() -> ready(manager, "AABBCC000163") && ready(manager, "AABBCC000164"), 10000);
        ActivityMain main = openList(manager, "AABBCC000163", "AABBCC000164");

        // With no wiring type set, tapping this controller's row opens the wiring type popup
        // instead of its control screen.
        rows(main).onDeviceClick(manager.findDeviceInfoByMacAddress("AABBCC000163")); // it has no wiring type yet
        View wiring = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        wiring.findViewById(R.id.pop_wiring_type_itemView3).performClick();
        wiring.findViewById(R.id.pop_wiring_type__btnConfirm).performClick();
        idleUntil(() -> received(wired, 0x62), 5000);
        assertEquals(3, manager.findDeviceInfoByMacAddress("AABBCC000163").getWiringType());

        Intent settings = new Intent(main, SymphonySettingActivity.class).putExtra("mac", "AABBCC000164");
        // The settings screen is built directly from an intent carrying the strip's mac; its
        // settings popup appears after the looper idles.
        Robolectric.buildActivity(SymphonySettingActivity.class, settings).setup();
        shadowOf(Looper.getMainLooper()).idle();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        EditText pixels = popup.findViewById(R.id.pop_symphony_settings_txtLightNumber);
        pixels.setText("4096"); // past the 2048 a strip takes
        popup.findViewById(R.id.pop_wiring_type__btnConfirm).performClick();
        // The out-of-range count is refused with a toast and not sent.
        assertEquals(string(R.string.symphony_Setting_LightNumberError), ShadowToast.getTextOfLatestToast());
        pixels.setText("150");
        popup.findViewById(R.id.pop_wiring_type__btnConfirm).performClick();
        // Only the accepted count of 150 produces a 0x64 message, and the device info then reports
        // 150 LEDs.
        idleUntil(() -> received(strip, 0x64), 5000);
        assertEquals(150, ((DeviceCalibrationInfo) manager.findDeviceInfoByMacAddress("AABBCC000164")).getLedCount());
    }
}
