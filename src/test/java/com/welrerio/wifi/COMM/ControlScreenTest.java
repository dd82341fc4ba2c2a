/*
 * Checks that a control page request built like Flutter's page_device_control picks the right
 * screen, and that the screen shows the tabs and visible menu items of the controller's type. One
 * test starts a controller of each listed type on the LanFixture network and waits until all are
 * connected. It then opens and destroys each type's screen in turn, comparing tab and menu titles
 * with lists resolved from string resources. The other test covers a type the manager builds as
 * TypeNone and a page for a MAC that is not found.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.ActivityTabForDigitalLights;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Mic_0x08;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA6;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xA9;
import com.welrerio.wifi.Device.Type.Ctrl_Mini_RGB_Symphony_new_0xa2;
import com.welrerio.wifi.Device.Type.Ctrl_RGBW_UFO_0x04;
import com.welrerio.wifi.Device.Type.Digital_Light_0xd1;
import com.welrerio.wifi.Device.Type.PlantLight_0x18;
import com.welrerio.wifi.Device.TypeNone;
import com.welrerio.wifi.flutter.plugin.ble_app.utils.NativeNavigationUtil;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    /** The Flutter page_device_control arguments for one device, numbers as Dart sends them. */
    private static Intent controlPage(String title, int deviceType, String mac) {
        Map<String, Object> args = new HashMap<>();
        args.put("DEVICE_TITLE", title);
        // Boxed as a Double, so createControlPage has to accept a non-integer number for the type.
        args.put("DEVICE_TYPE", (double) deviceType);
        args.put("GROUP_DEVICE_MAC", List.of(mac));
        return NativeNavigationUtil.createControlPage(RuntimeEnvironment.getApplication(), args);
    }

    /** The MAC address of the i-th controller, which listens on 127.0.0.(20 + i). */
    private static String mac(int i) {
        // i = 0 gives AABBCC000020 and i = 8, the last type in the first test, gives AABBCC000028.
        return String.format("AABBCC0000%02d", 20 + i);
    }

    private static List<String> tabs(Activity screen) {
        TabLayout tabLayout = screen.findViewById(R.id.a_command_tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        }
        return titles;
    }

    private static List<String> visibleMenu(Activity screen) {
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Hidden items are left out, so the list holds only what the type shows.
            if (item.isVisible()) {
                titles.add(String.valueOf(item.getTitle()));
            }
        }
        return titles;
    }

    private static List<String> strings(int... ids) {
        Context app = RuntimeEnvironment.getApplication();
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(app.getString(id));
        }
        return texts;
    }

    @Test
    public void eachFoundControllerOpensTheScreenTabsAndMenuOfItsType() throws Exception {
        // Each row pairs a type code with the device class the manager has to build; 0xA3 shares
        // the 0xA2 class.
        Object[][] types = {
                {0x04, Ctrl_RGBW_UFO_0x04.class},
                {0x08, Ctrl_Mini_RGB_Mic_0x08.class},
                {0x10, ChristmasLight_0x10.class},
                {0x18, PlantLight_0x18.class},
                {0xA2, Ctrl_Mini_RGB_Symphony_new_0xa2.class},
                {0xA3, Ctrl_Mini_RGB_Symphony_new_0xa2.class},
                {0xA6, Ctrl_Mini_RGB_Symphony_new_0xA6.class},
                {0xA9, Ctrl_Mini_RGB_Symphony_new_0xA9.class},
                {0xD1, Digital_Light_0xd1.class},
        };
        List<LedControllerStandIn> devices = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // The i-th controller's address ends in 20 + i, the same number mac(i) uses.
            devices.add(lan.device("127.0.0." + (20 + i), mac(i), (int) types[i][0], 9, 5577));
        }
        // Loading starts from the first address only, and the wait lasts until every listed MAC is
        // connected.
        ConnectionManager manager = lan.startLoading("127.0.0.20", null);
        idleUntil(() -> {
            for (int i = 0; i < types.length; i++) {
                if (!isConnected(manager, mac(i))) {
                    return false;
                }
            }
            return true;
        }, 20000);

        // colour and rgbMenu are the defaults; the two maps hold only the types that differ, such
        // as 0x08 with mic before music and 0xD1 with only tab_name_colors and a menu of only
        // tabs_setting.
        List<String> colour = strings(R.string.tab_name_colors, R.string.text_Scenes, R.string.tab_name_music, R.string.tab_name_mic);
        List<String> rgbMenu = strings(R.string.tabs_power, R.string.str_timer, R.string.str_delay);
        List<String> stripMenu = strings(R.string.tabs_power, R.string.str_timer, R.string.str_delay, R.string.tabs_setting);
        Map<Integer, List<String>> expectedTabs = Map.of(
                0x04, strings(R.string.tab_name_colors, R.string.tab_name_warm, R.string.text_Scenes, R.string.tab_name_music, R.string.tab_name_mic),
                0x08, strings(R.string.tab_name_colors, R.string.text_Scenes, R.string.tab_name_mic, R.string.tab_name_music),
                0xD1, strings(R.string.tab_name_colors));
        Map<Integer, List<String>> expectedMenus = Map.of(0xA2, stripMenu, 0xA3, stripMenu, 0xA6, stripMenu, 0xA9, stripMenu,
                0xD1, strings(R.string.tabs_setting));

        for (int i = 0; i < types.length; i++) {
            int type = (int) types[i][0];
            String mac = mac(i);
            Intent intent = controlPage("Lamp " + type, type, mac);
            // Only 0xD1 expects ActivityTabForDigitalLights; every other listed type expects
            // ActivityTabForRGB, both from the intent and from the device's control class.
            Class<?> screenClass = type == 0xD1 ? ActivityTabForDigitalLights.class : ActivityTabForRGB.class;
            assertEquals(screenClass.getName(), intent.getComponent().getClassName());
            BaseDeviceInfo device = manager.findDeviceInfoByMacAddress(mac);
            assertSame(types[i][1], device.getClass());
            assertSame(screenClass, device.getControlActivityClass());

            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass.asSubclass(Activity.class), intent).setup();
            Activity screen = controller.get();
            // The hex type, such as a2 for 0xA2, is the assertion message, so a failure names the
            // type.
            String name = Integer.toHexString(type);
            assertEquals(name, expectedTabs.getOrDefault(type, colour), tabs(screen));
            assertEquals(name, expectedMenus.getOrDefault(type, rgbMenu), visibleMenu(screen));
            if (type == 0xD1) { // the clock light's screen reads the timers after the state
                LedControllerStandIn clock = devices.get(i);
                idleUntil(() -> clock.getReceived().stream().anyMatch(data -> data[0] == 0x22), 5000);
                // After the timer read reaches the controller, the short sleep and an extra idle
                // let its reply be handled before this screen is destroyed.
                Thread.sleep(200);
                idleUntil(() -> true, 0);
            }
            // Each screen is torn down before the next opens, so only one control screen is live
            // at a time.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void anUnknownTypeGetsTheColourScreenWithoutTabsAndAPageWithNoDeviceFoundCloses() throws Exception {
        // 0x7F is a type the test expects the manager to build as TypeNone.
        lan.device("127.0.0.30", "AABBCC000030", 0x7F, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.30", null);
        idleUntil(() -> isConnected(manager, "AABBCC000030"), 10000);
        assertSame(TypeNone.class, manager.findDeviceInfoByMacAddress("AABBCC000030").getClass());

        Intent unknown = controlPage("Unknown", 0x7F, "AABBCC000030");
        // An unknown type still routes to ActivityTabForRGB, which stays open with no tabs.
        assertEquals(ActivityTabForRGB.class.getName(), unknown.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(ActivityTabForRGB.class, unknown).setup().get();
        assertFalse(screen.isFinishing());
        assertEquals(List.of(), tabs(screen));

        // No controller has the MAC AABBCC000031, so the screen finishes at once and shows the
        // enter_control_no_device toast.
        Activity nothing = Robolectric.buildActivity(ActivityTabForRGB.class, controlPage("Gone", 0x04, "AABBCC000031")).setup().get();
        assertTrue(nothing.isFinishing());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enter_control_no_device), ShadowToast.getTextOfLatestToast());
    }
}
