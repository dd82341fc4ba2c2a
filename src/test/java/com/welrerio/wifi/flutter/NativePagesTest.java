/*
 * Drives the main Flutter screen through its platform channel the way the Dart side would, and
 * checks what each call does natively. Each jumpPlatformPage action should start one activity,
 * whose intent extras are checked, or should answer with a code. The first test signs up an
 * account so that getUserInfo has a user to report. The second test covers pages that reply only
 * once the started screen returns a result, and actions that reply -1 at once.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.welrerio.testing.DartSide;
import com.welrerio.wifi.ActivityAbout;
import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.activity.NewSymphony.SymphonySettingActivity;
import com.welrerio.wifi.devicehttp.CloudTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The native screens the Dart pages of the main screen open, and the user they are told about.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePagesTest extends CloudTestBase {
    /**
     * Channel names are this prefix followed by the method name, so API + "jumpPlatformPage" names
     * the page-opening call.
     */
    private static final String API = "dev.flutter.pigeon.LedWifiAppApi.";

    /**
     * Map.of rejects null values, so a page without data leaves the "data" key out rather than
     * mapping it to null.
     */
    private static Map<String, Object> page(String action, String data) {
        return data == null ? Map.of("action", action) : Map.of("action", action, "data", data);
    }

    /**
     * Reads reply.result.code, where 0 means handled and -1 means refused. The cast fails if the
     * reply has no result map.
     */
    @SuppressWarnings("unchecked")
    private static Object code(Map<String, Object> reply) {
        return ((Map<String, Object>) reply.get("result")).get("code");
    }

    @Test
    public void eachActionOpensItsNativeScreenAndTheUserInfoIsTheSignedInUser() throws Exception {
        signUp("ann@example.com", "pw");
        ActivityController<WelrerioBleFlutterActivity> screen = FlutterScreensTest.mainScreen();
        ShadowActivity shadow = shadowOf(screen.get());
        // Drops whatever activities the main screen started while it was set up, so each
        // getNextStartedActivity below sees only what the call before it opened.
        shadow.clearNextStartedActivities();
        DartSide dart = new DartSide(screen.get().getFlutterEngine().getDartExecutor());

        // Each key of the data JSON becomes an intent extra of the same name. DEVICE_TYPE 4
        // arrives as an int extra, and the MAC array arrives as a string ArrayList.
        assertEquals(0L, code(dart.call(API + "jumpPlatformPage", page("page_device_control",
                "{\"DEVICE_TITLE\":\"Lamp\",\"DEVICE_TYPE\":4,\"WIRING_TYPE\":2,\"GROUP_DEVICE_MAC\":[\"AABBCC000170\"]}"))));
        Intent control = shadow.getNextStartedActivity();
        assertEquals(ActivityTabForRGB.class.getName(), control.getComponent().getClassName());
        assertEquals("Lamp", control.getStringExtra("DEVICE_TITLE"));
        assertEquals(4, control.getIntExtra("DEVICE_TYPE", 0));
        assertEquals(2, control.getIntExtra("WIRING_TYPE", 0));
        assertEquals(List.of("AABBCC000170"), control.getStringArrayListExtra("GROUP_DEVICE_MAC"));

        dart.call(API + "jumpPlatformPage", page("page_app_about", null));
        assertEquals(ActivityAbout.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The timer page takes camelCase keys, yet the intent carries them under the control
        // screen's upper-case names, so deviceMacList arrives as GROUP_DEVICE_MAC.
        dart.call(API + "jumpPlatformPage", page("page_set_timer",
                "{\"deviceMacList\":[\"AABBCC000170\"],\"wiringType\":2,\"deviceType\":4,\"deviceTitle\":\"Lamp\"}"));
        Intent timers = shadow.getNextStartedActivity();
        assertEquals(ActivityCMDTimerList.class.getName(), timers.getComponent().getClassName());
        assertEquals(List.of("AABBCC000170"), timers.getStringArrayListExtra("GROUP_DEVICE_MAC"));
        assertEquals(4, timers.getIntExtra("DEVICE_TYPE", 0));

        dart.call(API + "jumpPlatformPage", page("page_ble_auto_connect_tips", "{\"id\":\"AABBCC000171\",\"type\":\"BLE\"}"));
        Intent tips = shadow.getNextStartedActivity();
        assertEquals(BleAutoConnectTipFlutterActivity.class.getName(), tips.getComponent().getClassName());
        // The tips intent is built into a real activity so that its engine's initial route can be
        // read: "3/auto_connect_tips?params=" followed by the data string exactly as sent.
        ActivityController<BleAutoConnectTipFlutterActivity> tipsPage = Robolectric.buildActivity(BleAutoConnectTipFlutterActivity.class, tips).setup();
        assertEquals("3/auto_connect_tips?params={\"id\":\"AABBCC000171\",\"type\":\"BLE\"}", tipsPage.get().getFlutterEngine().getInitialRoute());
        tipsPage.pause().stop().destroy();

        // For each of these help pages only the view action is checked, not the address it opens.
        for (String help : List.of("page_24G_wireless_pairing_help", "page_only_local_control_help", "page_ble_help")) {
            dart.call(API + "jumpPlatformPage", page(help, null));
            Intent web = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, web.getAction());
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> user = (Map<String, Object>) dart.call(API + "getUserInfo", null).get("result");
        assertEquals("ann@example.com", user.get("userId"));
        assertEquals(AppSettings.getInstance().getToken(), user.get("token"));
        // The reply key is spelled "cliendId" and carries the CLIENT_ID setting, empty when none
        // is stored.
        assertEquals(AppSettings.getInstance().getString("CLIENT_ID", ""), user.get("cliendId"));
        screen.pause().stop().destroy();
    }

    @Test
    public void pagesThatAnswerLaterReplyWhenTheyComeBackAndUnknownPagesReplyMinusOne() {
        ActivityController<WelrerioBleFlutterActivity> screen = FlutterScreensTest.mainScreen();
        ShadowActivity shadow = shadowOf(screen.get());
        shadow.clearNextStartedActivities();
        DartSide dart = new DartSide(screen.get().getFlutterEngine().getDartExecutor());

        // send returns before any reply exists. The reference stays null until the settings screen
        // returns, and any result then, cancelled included, fills it with code 0.
        AtomicReference<Map<String, Object>> permission = dart.send(API + "jumpPlatformPage", page("page_set_permission", null));
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertNull(permission.get());
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0L, code(permission.get()));

        // request_code 12 becomes the request code the symphony screen is started with.
        String strip = "{\"DEVICE_TYPE\":166,\"mac\":\"AABBCC000172\",\"request_code\":12}";
        // The two results map to different codes: 10086 turns into 0, while RESULT_CANCELED turns
        // into -1.
        for (int result : new int[]{10086, Activity.RESULT_CANCELED}) {
            AtomicReference<Map<String, Object>> symphony = dart.send(API + "jumpPlatformPage", page("page_symphony_setting", strip));
            ShadowActivity.IntentForResult setting = shadow.getNextStartedActivityForResult();
            assertEquals(SymphonySettingActivity.class.getName(), setting.intent.getComponent().getClassName());
            assertEquals(12, setting.requestCode);
            shadow.receiveResult(setting.intent, result, null);
            assertEquals(result == 10086 ? 0L : -1L, code(symphony.get()));
        }

        // Clears the queue so that the assertNull below sees only activities the two calls that
        // follow might start.
        shadow.clearNextStartedActivities();
        // Here DEVICE_TYPE is 4 rather than 166, and the page replies -1 at once without starting
        // anything.
        assertEquals(-1L, code(dart.call(API + "jumpPlatformPage",
                page("page_symphony_setting", "{\"DEVICE_TYPE\":4,\"mac\":\"AABBCC000172\"}"))));
        assertEquals(-1L, code(dart.call(API + "jumpPlatformPage", page("page_unknown", null))));
        assertNull(shadow.getNextStartedActivity());
        screen.pause().stop().destroy();
    }
}
