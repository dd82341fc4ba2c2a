/*
 * Robolectric tests that open the app's Flutter activities and act as their Dart side through
 * DartSide. Each test builds an activity, checks its engine's Dart entry point and initial route,
 * then sends messages on pigeon channels named by P plus "Api.method" and checks the replies.
 * mainScreen is shared with the sound tests, and route opens whatever page an intent names. Pages
 * read state set before they open: the group page needs App initialized, and the cloud pages need
 * a login response in AppSettings.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.PIX01.blev2.R;
import com.welrerio.testing.DartSide;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.StartActivity;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.flutter.bean.PlantLightPickerParams;
import com.welrerio.wifi.flutter.test.TestTimerActivity;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Flutter screens the app opens, each with the engine and plugins its Dart pages talk to.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterScreensTest {
    /**
     * Every channel name is this prefix plus "Api.method", for example P +
     * "LedWifiAppApi.getUserInfo" gives "dev.flutter.pigeon.LedWifiAppApi.getUserInfo".
     */
    private static final String P = "dev.flutter.pigeon.";

    /** The main Flutter screen as the start opens it. */
    public static ActivityController<WelrerioBleFlutterActivity> mainScreen() {
        // Setting up StartActivity is what starts the next activity, and getNextStartedActivity
        // takes that intent off the shadow's queue, so the main screen opens with whatever extras
        // the start put on it. The controller is returned already set up, and the caller must tear
        // it down.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(WelrerioBleFlutterActivity.class, next).setup();
    }

    @Test
    public void theStartOpensTheMainScreenOnTheMainEntryAndEveryPluginAnswersOnItsChannel() {
        ActivityController<WelrerioBleFlutterActivity> screen = mainScreen();
        FlutterEngine engine = screen.get().getFlutterEngine();
        assertEquals("main", engine.getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        assertEquals("3/main?params={\"appKey\":\"PIX01\"}", engine.getInitialRoute());

        DartSide dart = new DartSide(engine.getDartExecutor());
        // A LinkedHashMap is used because several messages are null, which Map.of rejects, and
        // because it keeps the calls and any failure in the listed order.
        Map<String, Object> calls = new LinkedHashMap<>();
        calls.put("LedWifiAppApi.getUserInfo", null); // LedWifiPlugin
        calls.put("ZGLedWifiMusicApi.getMusics", null); // FlutterAudioPlayer
        calls.put("ZGLedWifiMicApi.setSensitivityRate", Map.of("value", 90)); // FlutterMicPlugin
        calls.put("FlutterDeviceControlApi.pushCommand", Map.of("controlId", "x", "exeType", "NONE", "cmd", Map.of())); // FlutterBleControl
        calls.put("ConfigPlugin.getDependenciesPermissions", null); // FlutterBleAppConfigPlugin
        calls.put("DeviceProvisionPlugin.stopScan", null); // FlutterDeviceProvisionPlugin
        calls.put("FeedbackApi.getUserInfo", null); // FeedbackPlugin
        calls.put("BusinessApi.getUserInfo", null); // BusinessPlugin
        calls.put("AutoConnectPlugin.getCurrentConnectingInfo", null); // AutoConnectPlugin
        calls.put("LedWifiMusicApi.getMusics", null); // GeneratedPluginRegistrant: WelrerioAudioPlayerPlugin
        calls.put("LedWifiMicApi.setSensitivityRate", Map.of("value", 50)); // WelrerioMicrophonePlugin
        calls.forEach((channel, message) -> {
            // The channel name is the assertion message, so a failure names the plugin that did
            // not answer or answered with an "error" entry.
            Map<String, Object> reply = dart.call(P + channel, message);
            assertNotNull(channel, reply);
            assertNull(channel + " " + reply, reply.get("error"));
        });
        // FlutterOTAPlugin answers too, with an error until the Dart side has synced its BLE devices
        assertNotNull(dart.call(P + "OTAPlugin.getEnableOTADevices", null));
        // Walks the activity back down its lifecycle in reverse order of setup.
        screen.pause().stop().destroy();
    }

    @Test
    public void aGroupPageRunsTheMainGroupEntryOnItsRouteWithTheMusicAndMicrophonePlugins() {
        // The group page is built directly instead of from the start, so the initialization the
        // start would do is done here by hand.
        App.getInstance().initialize(); // as the start does
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EngineGroupFlutterActivity.class);
        ActivityController<EngineGroupFlutterActivity> page = Robolectric.buildActivity(EngineGroupFlutterActivity.class, intent).setup();
        FlutterEngine engine = page.get().getFlutterEngine();
        assertEquals("mainGroup", engine.getDartExecutor().getEntrypoint().dartEntrypointFunctionName);
        // No extras are put on the intent, and the route's parameters are an empty JSON object.
        assertEquals("3/main?params={}", engine.getInitialRoute());
        DartSide dart = new DartSide(engine.getDartExecutor());
        // Both channel families must answer on the group page. getMusics must give a non-null
        // result, while setSensitivityRate only needs a "result" key, whose value may be null.
        for (String api : List.of("LedWifiMusicApi", "ZGLedWifiMusicApi")) {
            assertNotNull(api, dart.call(P + api + ".getMusics", null).get("result"));
        }
        for (String api : List.of("LedWifiMicApi", "ZGLedWifiMicApi")) {
            assertTrue(api, dart.call(P + api + ".setSensitivityRate", Map.of("value", 60)).containsKey("result"));
        }
        page.pause().stop().destroy();
    }

    /** Opens the Flutter page an intent names and gives its engine's route. */
    private static String route(Intent intent) throws Exception {
        // The page class is loaded from the intent's component by reflection so one helper can
        // open any page. The cast below assumes every page is a FlutterActivity and throws
        // ClassCastException otherwise.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> page = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(page, intent).setup();
        // The route is read before the controller is torn down, and the page is closed before
        // returning so each call leaves no activity open.
        String route = ((FlutterActivity) controller.get()).getFlutterEngine().getInitialRoute();
        controller.pause().stop().destroy();
        return route;
    }

    @Test
    public void eachFlutterPageOpensOnItsRouteWithItsParametersAndAPickerHandsBackItsContent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<TestTimerActivity> tester = Robolectric.buildActivity(TestTimerActivity.class).setup();
        // The preset button starts a Flutter page for a result, and the shadow records that start
        // with its request code.
        tester.get().findViewById(R.id.btn_preset_picker).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(tester.get()).getNextStartedActivityForResult();
        assertEquals(FlutterUtil.REQUEST_CODE_PRESET, picker.requestCode);
        ActivityController<ZGFlutterActivity> page = Robolectric.buildActivity(ZGFlutterActivity.class, picker.intent).setup();
        FlutterEngine engine = page.get().getFlutterEngine();
        // The function value 5 and speed 80 come from the tester's preset button and are
        // serialized into the route's JSON.
        assertEquals("2/cyclePresetStep?params={\"function\":{\"funValue\":5},\"speed\":80}", engine.getInitialRoute());
        // The Dart side sends "[1,2]" back as the content, and the page must finish with it as its
        // result.
        new DartSide(engine.getDartExecutor()).call(P + "LedWifiAppApi.popToNativeWithResult", Map.of("content", "[1,2]"));
        assertTrue(page.get().isFinishing());
        ShadowActivity shadowPage = shadowOf(page.get());
        // The page's result code and intent are handed to the tester's onActivityResult by hand.
        // The tester then toasts "preset content:" followed by the content.
        tester.get().onActivityResult(picker.requestCode, shadowPage.getResultCode(), shadowPage.getResultIntent());
        assertEquals("preset content:[1,2]", ShadowToast.getTextOfLatestToast());
        page.destroy();

        ActivityController<ZGFlutterPickerActivity> plant = Robolectric.buildActivity(ZGFlutterPickerActivity.class,
                FlutterUtil.createFlutterPlantLightPickerIntent(app, new PlantLightPickerParams())).setup();
        // Only the route prefix is checked, since the parameters come from a default
        // PlantLightPickerParams.
        assertTrue(plant.get().getFlutterEngine().getInitialRoute().startsWith("2/plantLightPick?params={"));
        new DartSide(plant.get().getFlutterEngine().getDartExecutor()).call(P + "LedWifiAppApi.popToNativeWithResult", Map.of("content", "plant"));
        // The picker returns the content as the "content" string extra of its result intent.
        assertEquals("plant", shadowOf(plant.get()).getResultIntent().getStringExtra("content"));
        plant.destroy();

        // The MAC address and name set here are what the routes below must carry as controlId,
        // name and macAddress.
        BaseDeviceInfo lamp = DeviceFactory.createDevice(0x04, null);
        lamp.setMacAddress("AABBCC000173");
        lamp.setName("Lamp");
        DeviceGroup group = new DeviceGroup();
        group.setUniId("g1");
        group.setName("Hall");
        // A mutable list is given so the group holds the lamp as its only device.
        group.setDevices(new ArrayList<>(List.of(lamp)));
        LoginResponse account = new LoginResponse(); // the cloud pages are opened for a signed-in user
        account.userUniID = "u1";
        AppSettings.getInstance().setLoginResponse(account);
        // each page's route and a piece of its parameters
        Map<Intent, List<String>> pages = new LinkedHashMap<>();
        // A group and a single device both open wifiControl. The group's controlInfo uses the
        // group's id "g1" and exeType GROUP, and the device's uses its MAC and exeType DEVICE.
        pages.put(FlutterUtil.createWifiControlIntent(app, group, List.of(lamp)), List.of("1/wifiControl?params=",
                "\"controlInfo\":{\"controlId\":\"g1\",\"name\":\"Hall\",\"exeType\":\"GROUP\",\"isAll\":true"));
        pages.put(FlutterUtil.createWifiControlIntent(app, lamp), List.of("1/wifiControl?params=",
                "\"controlId\":\"AABBCC000173\",\"name\":\"Lamp\",\"exeType\":\"DEVICE\""));
        pages.put(FlutterUtil.createRemoteControlIntent(app, lamp), List.of("2/remoteControlPage?params=", "\"macAddress\":\"AABBCC000173\""));
        pages.put(FlutterUtil.createRemoteOtaIntent(app, null, null, "fixes"), List.of("2/remoteOtaPage?params=", "\"updateContent\":\"fixes\""));
        pages.put(FlutterUtil.createFeedbackIntent(app, "k", "s"), List.of("4/feedbackHistory?params=", "\"appKey\":\"k\""));
        pages.put(FlutterUtil.createMarketIntent(app, FlutterUtil.ROUTE_MARKET_COUPON, "ann", "k", "s"), List.of("5/marketCoupon?params=", "\"AccountName\":\"ann\""));
        pages.put(FlutterUtil.createRapidRefundIntent(app, "k", "s"), List.of("5/orderQuery?params=", "\"appSecure\":\"s\""));
        // Each intent is opened through route. The route must start with the first string and
        // contain the second, and the actual route is the assertion message, so a mismatch shows
        // it.
        for (Map.Entry<Intent, List<String>> entry : pages.entrySet()) {
            String route = route(entry.getKey());
            assertTrue(route, route.startsWith(entry.getValue().get(0)) && route.contains(entry.getValue().get(1)));
        }
        // The tester stays open for the whole test and is destroyed only at the end.
        tester.destroy();
    }
}
