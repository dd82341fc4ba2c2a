/*
 * Drives each control tab of the controller screens against a LAN device the fixture runs, and
 * checks the device's state for each setting. Each test connects a device of one type through
 * `connect`, which leaves it in the shared `device` field. It then opens the screen through `open`
 * with the arguments the Flutter control page passes. `showTab` and `slide` select a tab and act
 * on its page the way a finger would. The assertions are polls on `device.getState()` or
 * `getReceived()`, because commands reach the device over the network after the UI call returns.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.ready;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.PIX01.blev2.R;
import com.google.android.material.tabs.TabLayout;
import com.welrerio.wifi.ActivitySettingDigitalLights;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForDigitalLights;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.flutter.plugin.ble_app.utils.NativeNavigationUtil;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a user sets on each tab of a controller's screen, reaching the LAN device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlTabsTest {
    /**
     * Supplies the LAN devices, the loading `ConnectionManager` and the `idleUntil` polling used
     * by every test here.
     */
    @Rule
    public final LanFixture lan = new LanFixture();
    /**
     * Set by `connect`; the tests read its state bytes and received commands after each UI action.
     */
    private LedControllerStandIn device;

    /** A controller of the type on the LAN, found and connected. */
    private void connect(String ip, String mac, int type) throws Exception {
        // The device must exist before loading starts, so the manager's discovery on ip finds it.
        device = lan.device(ip, mac, type, 9, 5577);
        ConnectionManager manager = lan.startLoading(ip, null);
        // Opening a screen before the manager reports the mac ready would give the screen no
        // connection to send on.
        idleUntil(() -> ready(manager, mac), 10000);
    }

    /** The controller's screen, opened as the Flutter page_device_control opens it. */
    private <T extends Activity> T open(Class<T> screen, String mac, int type) {
        Map<String, Object> args = new HashMap<>();
        args.put("DEVICE_TITLE", "Lamp");
        // The type goes in as a double, the numeric form the Flutter page's argument map carries,
        // so `createControlPage` reads it as it would from Flutter.
        args.put("DEVICE_TYPE", (double) type);
        args.put("GROUP_DEVICE_MAC", List.of(mac));
        Intent intent = NativeNavigationUtil.createControlPage(RuntimeEnvironment.getApplication(), args);
        // Checks that `createControlPage` chose the expected activity for this type before the
        // activity is built from the same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Shows the tab with the title and gives its page. */
    private static View showTab(Activity screen, int title) {
        TabLayout tabs = screen.findViewById(R.id.a_command_tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Tabs are matched by their shown title rather than by position, so a change in the
            // tab order does not break the lookup.
            if (screen.getString(title).equals(String.valueOf(tabs.getTabAt(i).getText()))) {
                tabs.getTabAt(i).select();
                // Selecting the tab only posts the page change; idling the main looper lets the
                // fragment create its view before `getView` is read.
                shadowOf(Looper.getMainLooper()).idle();
                // The screen keeps its pages in a private list named `fragments`, indexed like the
                // tabs, so index `i` gives the selected tab's page.
                List<Fragment> pages = ReflectionHelpers.getField(screen, "fragments");
                return pages.get(i).getView();
            }
        }
        // Reached only when no tab carries the title, for instance when this device type's screen
        // has no such tab.
        throw new AssertionError("no tab " + screen.getString(title));
    }

    /** Moves the bar as a finger does and lifts it. */
    private static void slide(View page, int bar, int progress) {
        SeekBar seekBar = page.findViewById(bar);
        // `setProgress` alone does not call `onStopTrackingTouch`, and the screens send their
        // command on that callback. The listener is therefore called directly, as lifting the
        // finger does.
        seekBar.setProgress(progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
    }

    @Test
    public void theWarmAndSceneTabsOfAControllerReachIt() throws Exception {
        connect("127.0.0.150", "AABBCC000150", 0x04);
        ActivityTabForRGB ufo = open(ActivityTabForRGB.class, "AABBCC000150", 0x04);
        slide(showTab(ufo, R.string.tab_name_warm), R.id.f_white_level_sbLevel, 50);
        // Progress 50 of 100 gives 0.5 × 255 = 127.5, which the screen rounds up to 128 at state
        // index 9.
        idleUntil(() -> (device.getState()[9] & 0xFF) == 128, 5000); // half of 255, as warm white
        ((ListView) showTab(ufo, R.string.text_Scenes).findViewById(R.id.f_scene_lvModes)).performItemClick(null, 2, 2);
        // The expected mode is read from the same list that fills the scene list, so position 2
        // maps to whatever value that list holds third.
        int third = DeviceNameStore.getModeItems(ufo).get(2).value;
        // Polls index 3 of the state until it equals the mode value of the clicked item.
        idleUntil(() -> (device.getState()[3] & 0xFF) == third, 5000);
    }

    @Test
    public void aStripRunsTheSymphonyModePicked() throws Exception {
        connect("127.0.0.151", "AABBCC000151", 0xA2);
        ActivityTabForRGB strip = open(ActivityTabForRGB.class, "AABBCC000151", 0xA2);
        View scenes = showTab(strip, R.string.text_Scenes);
        // The speed is set before the mode is picked; the check below then expects both values in
        // one state.
        slide(scenes, R.id.f_scene_sbSpeed, 70);
        ((ListView) scenes.findViewById(R.id.f_scene_lvModes)).performItemClick(null, 4, 4); // mode 5
        // Item position 4 becomes mode 5 at index 3, and the speed progress 70 arrives unchanged
        // at index 5. Both are small enough to compare as signed bytes.
        idleUntil(() -> device.getState()[3] == 5 && device.getState()[5] == 70, 5000);
    }

    @Test
    public void aBulbOpensTheBulbScreenWhoseWhiteTabsReachIt() throws Exception {
        connect("127.0.0.152", "AABBCC000152", 0x0E);
        ActivityTabForBulb bulb = open(ActivityTabForBulb.class, "AABBCC000152", 0x0E);
        slide(showTab(bulb, R.string.tab_name_cool), R.id.f_white_level_sbLevel, 100);
        // Full progress of 100 on the cool tab gives 255 at index 11.
        idleUntil(() -> (device.getState()[11] & 0xFF) == 255, 5000);
        slide(showTab(bulb, R.string.tab_name_cct), R.id.f_cct_sbBrightness, 40);
        // Brightness 40 gives round(0.4 × 255) = 102, shared between indexes 9 and 11. Checking
        // their sum holds however the CCT splits the brightness.
        idleUntil(() -> (device.getState()[9] & 0xFF) + (device.getState()[11] & 0xFF) == Math.round(0.4f * 255), 5000);
    }

    @Test
    public void theDigitalClockLightShowsWhatItMeasuresAndTakesBrightnessAndVolume() throws Exception {
        connect("127.0.0.153", "AABBCC000153", 0xD1);
        // The climate values are set before the screen opens, so its first reading already returns
        // 24 and 51.
        device.setClimate(24, 51);
        ActivityTabForDigitalLights clock = open(ActivityTabForDigitalLights.class, "AABBCC000153", 0xD1);
        TextView temperature = clock.findViewById(R.id.a_command_digital_lights_tvTempValue);
        TextView humidity = clock.findViewById(R.id.a_command_digital_lights_tvHumidityValue);
        idleUntil(() -> "24".contentEquals(temperature.getText()) && "51".contentEquals(humidity.getText()), 10000);

        clock.findViewById(R.id.a_command_digital_lights_btnSetting).performClick();
        // The setting button opens a popup window rather than a dialog, so its content view is
        // taken from the application's latest popup.
        View dialog = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        SeekBar brightness = dialog.findViewById(R.id.pop_digital_light_setting_seekBarBrightness);
        // Each bar gets the same move-then-lift sequence as `slide`; brightness 200 and volume 90
        // are expected at state indexes 7 and 8.
        brightness.setProgress(200);
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        SeekBar volume = dialog.findViewById(R.id.pop_digital_light_setting_seekBarVolume);
        volume.setProgress(90);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        idleUntil(() -> (device.getState()[7] & 0xFF) == 200 && (device.getState()[8] & 0xFF) == 90, 5000);

        shadowOf(clock).clickMenuItem(R.id.menu_digital_lights_setting);
        Intent settings = shadowOf(clock).getNextStartedActivity();
        assertEquals(ActivitySettingDigitalLights.class.getName(), settings.getComponent().getClassName());
        ActivitySettingDigitalLights setting = Robolectric.buildActivity(ActivitySettingDigitalLights.class, settings).setup().get();
        // Commands whose first byte is 0x10 are counted before the tap, so one sent earlier cannot
        // satisfy the wait below.
        long clockSets = device.getReceived().stream().filter(data -> data[0] == 0x10).count();
        setting.findViewById(R.id.a_setting_digital_lights_btnSyncTime).performClick(); // the phone's time
        idleUntil(() -> device.getReceived().stream().filter(data -> data[0] == 0x10).count() > clockSets, 5000);
    }
}
