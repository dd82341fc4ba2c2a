package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityMain;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.FragmentUniteControl;
import com.welrerio.wifi.MainFragment;
import com.welrerio.wifi.adapter.GroupListAdapter;
import com.welrerio.wifi.database.DeviceManager;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The main list's rows, tapped as a user does, on controllers of the LAN device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    private static boolean ready(ConnectionManager manager, String mac) {
        return isConnected(manager, mac) && manager.findDeviceInfoByMacAddress(mac).getDeviceState() != null;
    }

    private static GroupListAdapter.GroupActionListener rows(ActivityMain main) {
        MainFragment list = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment);
        return ReflectionHelpers.getField(list, "adapterListener");
    }

    private static boolean received(LedControllerStandIn device, int opcode) {
        return device.getReceived().stream().anyMatch(data -> (data[0] & 0xFF) == opcode);
    }

    @Test
    public void aGroupOfTwoColourControllersOpensAsTheColourGroupAndItsColourReachesBoth() throws Exception {
        LedControllerStandIn ufo = lan.device("127.0.0.50", "AABBCC000050", 0x04, 9, 5577);
        LedControllerStandIn mini = lan.device("127.0.0.51", "AABBCC000051", 0x08, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.50", null);
        idleUntil(() -> ready(manager, "AABBCC000050") && ready(manager, "AABBCC000051"), 10000);
        DeviceGroup group = new DeviceGroup(); // as ActivityMain stores a group without an account
        group.setUniId(UUID.randomUUID().toString());
        group.setName("Both");
        group.setRemark("");
        group.setRecDate(System.currentTimeMillis());
        group.setUserUniId(manager.getUserUniId());
        group.setDevices(new ArrayList<>(List.of(manager.findDeviceInfoByMacAddress("AABBCC000050"),
                manager.findDeviceInfoByMacAddress("AABBCC000051"))));
        DeviceManager.saveGroup(RuntimeEnvironment.getApplication(), group);

        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        MainFragment list = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment);
        List<DeviceGroup> groups = ReflectionHelpers.getField(list, "groupList");
        idleUntil(() -> groups.stream().anyMatch(g -> g.getName().equals("Both") && g.getValidDevices().size() == 2), 5000);
        rows(main).onGroupClick(groups.stream().filter(g -> g.getName().equals("Both")).findFirst().get());

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityTabForRGB.class.getName(), intent.getComponent().getClassName());
        assertEquals(0x10000000, intent.getIntExtra("DEVICE_TYPE", 0));
        ActivityTabForRGB screen = Robolectric.buildActivity(ActivityTabForRGB.class, intent).setup().get();
        assertEquals(2, screen.getLocalDevices().size());
        screen.findViewById(R.id.f_color_preview).performClick(); // sends the wheel's red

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
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get(); // the list loads the devices again
        idleUntil(() -> ready(manager, "AABBCC000052") && ready(manager, "AABBCC000053"), 10000);
        BaseDeviceInfo newerDevice = manager.findDeviceInfoByMacAddress("AABBCC000052");
        rows(main).onDevicePowerClick(newerDevice, false);
        rows(main).onDevicePowerClick(manager.findDeviceInfoByMacAddress("AABBCC000053"), false);

        idleUntil(() -> !newer.isOn() && !older.isOn(), 5000);
        assertTrue(received(newer, 0x3B));
        assertFalse(received(newer, 0x71));
        assertTrue(received(older, 0x71));
        assertTrue(newerDevice.canLongPressPower());

        // The unite command tester, on the control screen of the newer controller, reports it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTabForRGB.class)
                .putExtra("DEVICE_TITLE", "Newer").putExtra("DEVICE_TYPE", 0x04)
                .putStringArrayListExtra("GROUP_DEVICE_MAC", new ArrayList<>(List.of("AABBCC000052")));
        ActivityTabForRGB screen = Robolectric.buildActivity(ActivityTabForRGB.class, intent).setup().get();
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new FragmentUniteControl()).commitNow();
        assertEquals("设备支持统一命令", ShadowToast.getTextOfLatestToast());
    }
}
