/*
 * Drives the main screen's Flutter channels the way the Dart side would, through DartSide messages
 * named under the prefix P, and checks the results against a LAN controller and a cloud-bound
 * device. Each test first calls devices. That method signs up, binds the cloud MAC, starts the LAN
 * controller and waits until the connection manager has connected to the LAN MAC and also knows
 * the cloud one. Only then are the channels used. Answers are read from the lists that listen
 * collects or from each reply's result map, and each test destroys the screen at its end.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.welrerio.testing.DartSide;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.flutter.FlutterScreensTest;
import com.welrerio.wifi.flutter.WelrerioBleFlutterActivity;
import com.welrerio.wifi.flutter.event.GroupUpdateEvent;
import com.welrerio.wifi.flutter.plugin.FlutterNewControlPlugin;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import common.utils.hex.HexUtil;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Flutter control pages of the Wi-Fi build, on the main screen: commands to a controller on
 * the LAN and to one reached only through the cloud, and the states that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterControlTest extends CloudTestBase {
    /**
     * Prefix of every channel name used here; each use appends an API and a method, as in
     * FlutterDeviceControlApi.pushCommand.
     */
    private static final String P = "dev.flutter.pigeon.";
    private static final String LAN = "AABBCC000170";
    /**
     * No LedControllerStandIn is started for this MAC, so it is reached only through the cloud,
     * and its replies come back tagged HTTP.
     */
    private static final String CLOUD = "AABBCC000171";

    /**
     * Closes the connection manager and the controllers it started after each test.
     */
    @Rule
    public final LanFixture lan = new LanFixture();

    private ActivityController<WelrerioBleFlutterActivity> screen;
    /**
     * Built on the screen's Dart executor, so it exists only once devices has run.
     */
    private DartSide dart;

    /**
     * The main screen with the signed-in user's controller on the LAN and one bound in the cloud,
     * both loaded.
     */
    private LedControllerStandIn devices(boolean wifiControl) throws Exception {
        signUp("dan@example.com", "pw");
        bindDevice(CLOUD);
        // Device type 0x04, LED version 9, on TCP port 5577, where the app connects.
        LedControllerStandIn lamp = lan.device("127.0.0.170", LAN, 0x04, 9, 5577);
        screen = FlutterScreensTest.mainScreen();
        if (wifiControl) { // as PluginManager registers it in the Wi-Fi build
            screen.get().getFlutterEngine().getPlugins().add(new FlutterNewControlPlugin());
        }
        dart = new DartSide(screen.get().getFlutterEngine().getDartExecutor());
        // The broadcast goes to the controller's own address, so discovery reaches it without a
        // sweep.
        ConnectionManager manager = lan.startLoading("127.0.0.170", null);
        // Waits up to 15 s for the LAN link and for the cloud device to be merged into the
        // manager, so commands to either MAC can be resolved.
        LanFixture.idleUntil(() -> LanFixture.isConnected(manager, LAN) && manager.findDeviceInfoByMacAddress(CLOUD) != null, 15000);
        return lamp;
    }

    /**
     * The frame travels as hex with the number of reply bytes to wait for, 0 for none. Map.of is
     * immutable, so callers copy the result into a HashMap before changing exeType or
     * isImmediately.
     */
    private static Map<String, Object> command(String mac, byte[] data, int responseCount) {
        Map<String, Object> cmd = new HashMap<>();
        cmd.put("hex", HexUtil.bytesToHex(data));
        cmd.put("responseCount", responseCount);
        return Map.of("controlId", mac, "exeType", "DEVICE", "isImmediately", true, "cmd", cmd);
    }

    /**
     * send returns at once with a holder that the reply fills later, so the looper is run until it
     * is set; the resultCode inside the result map is returned, 0 when accepted.
     */
    private long push(Map<String, Object> command) throws InterruptedException {
        AtomicReference<Map<String, Object>> reply = dart.send(P + "FlutterDeviceControlApi.pushCommand", command);
        LanFixture.idleUntil(() -> reply.get() != null, 5000);
        return (long) ((Map<?, ?>) reply.get().get("result")).get("resultCode");
    }

    /** The power byte of the last state reply a device sent back over channel. */
    private static int power(List<Object> replies, String mac, String channel) {
        // Walks from the newest reply backwards so that the latest match wins; -1 means no match
        // yet, which never equals an awaited value, so callers keep waiting.
        for (int i = replies.size() - 1; i >= 0; i--) {
            Map<?, ?> reply = (Map<?, ?>) replies.get(i);
            if (mac.equals(reply.get("devId")) && channel.equals(reply.get("communicationChannel"))) {
                return HexUtil.hexToBytes((String) ((Map<?, ?>) reply.get("responseData")).get("hex"))[2];
            }
        }
        return -1;
    }

    @Test
    public void commandsFromTheControlPageReachTheLanAndCloudControllersAndTheirStatesComeBack() throws Exception {
        LedControllerStandIn lamp = devices(true);
        // Listening starts before any command so that no reply or update is missed.
        List<Object> replies = dart.listen(P + "NativeDeviceControlCallbackApi.onReceiveDeviceResponse");
        List<Object> updates = dart.listen(P + "NativeDeviceControlCallbackApi.onDeviceUpdate");

        // A code of 0 only says the command was accepted, so the controller's own power is polled
        // next.
        assertEquals(0L, push(command(LAN, ProtocolCodec.buildPowerCommand(false, false), 0)));
        LanFixture.idleUntil(() -> !lamp.isOn(), 5000);
        // The query waits for 14 reply bytes, which reach onReceiveDeviceResponse tagged with the
        // TCP channel.
        assertEquals(0L, push(command(LAN, ProtocolCodec.buildStateQuery(), 14)));
        LanFixture.idleUntil(() -> power(replies, LAN, "TCP") == 0x24, 5000);

        // The same pair of commands for the cloud device, answered over HTTP.
        assertEquals(0L, push(command(CLOUD, ProtocolCodec.buildPowerCommand(false, true), 0)));
        assertEquals(0L, push(command(CLOUD, ProtocolCodec.buildStateQuery(), 14)));
        LanFixture.idleUntil(() -> power(replies, CLOUD, "HTTP") == 0x24, 5000);

        // the controller drops its link: the page hears it gone, then back with its state
        updates.clear();
        // The updates were cleared just before this, so the wait counts only updates sent after
        // the drop.
        lamp.dropConnections();
        // Each update's devices list holds JSON strings. The wait passes once the first names the
        // LAN MAC with state byte 2 at 0x24 and TCP among its local channels.
        LanFixture.idleUntil(() -> updates.stream().anyMatch(u -> {
            JsonObject device = new Gson().fromJson((String) ((List<?>) ((Map<?, ?>) u).get("devices")).get(0), JsonObject.class);
            return LAN.equals(device.get("id").getAsString()) && device.has("stateData")
                    && device.getAsJsonArray("stateData").get(2).getAsInt() == 0x24
                    && device.getAsJsonArray("localCommunicationChannels").toString().contains("TCP");
        }), 10000);
        // Destroyed here, before the rule closes the manager after the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void groupsComeFromTheListAndBadOrQueuedCommandsAreAnsweredAsTheRulesSay() throws Exception {
        LedControllerStandIn lamp = devices(true);
        DeviceGroup hall = new DeviceGroup();
        hall.setUniId("g170");
        hall.setName("Hall");
        // The group holds the manager's own device object for the LAN MAC.
        hall.setDevices(new ArrayList<>(List.of(ConnectionManager.getCurrent().findDeviceInfoByMacAddress(LAN))));
        FlutterUtil.getFlutterEventBus().post(new GroupUpdateEvent(List.of(hall))); // as the main list posts its groups

        // call returns the reply map directly; the group is found by its uniId.
        Map<?, ?> group = (Map<?, ?>) dart.call(P + "FlutterDeviceControlApi.requestGroupInfo", Map.of("groupId", "g170")).get("result");
        assertEquals("Hall", group.get("name"));
        assertEquals(List.of(LAN), group.get("groupDeviceIds"));
        // Uses the group id as controlId and GROUP as exeType; the lamp going off shows the
        // command reached the group's member.
        Map<String, Object> off = new HashMap<>(command("g170", ProtocolCodec.buildPowerCommand(false, false), 0));
        off.put("exeType", "GROUP");
        assertEquals(0L, push(off));
        LanFixture.idleUntil(() -> !lamp.isOn(), 5000);

        // a queued command goes out with the queue's next round and is not answered
        Map<String, Object> on = new HashMap<>(command(LAN, ProtocolCodec.buildPowerCommand(true, false), 0));
        // With isImmediately false the command is queued and pushCommand gives no reply, so the
        // holder is still null.
        on.put("isImmediately", false);
        assertNull(dart.send(P + "FlutterDeviceControlApi.pushCommand", on).get());
        LanFixture.idleUntil(lamp::isOn, 5000);

        // This copy still has isImmediately false, yet it is answered, with -1, because ROOM is
        // not a known type.
        Map<String, Object> unknown = new HashMap<>(on);
        unknown.put("exeType", "ROOM");
        assertEquals(-1L, push(unknown));
        // No controlId and an empty cmd give -4.
        assertEquals(-4L, push(Map.of("exeType", "DEVICE", "cmd", Map.of())));
        // An unknown MAC gives -3, and requestDeviceInfo for it answers with an error entry
        // instead of a result.
        assertEquals(-3L, push(command("AABBCC000179", ProtocolCodec.buildStateQuery(), 14)));
        assertEquals(LAN, ((Map<?, ?>) dart.call(P + "FlutterDeviceControlApi.requestDeviceInfo", Map.of("devId", LAN)).get("result")).get("macAddress"));
        assertTrue(dart.call(P + "FlutterDeviceControlApi.requestDeviceInfo", Map.of("devId", "AABBCC000179")).containsKey("error"));
        screen.pause().stop().destroy();
    }

    @Test
    public void theFeedbackAndBusinessPagesGetTheUserAndTheDevices() throws Exception {
        // No control plugin is added; only the feedback and business APIs are called.
        devices(false);
        Map<?, ?> feedback = (Map<?, ?>) dart.call(P + "FeedbackApi.getFeedbackInfo", null).get("result");
        assertEquals(AppSettings.getInstance().getUserId(), feedback.get("uid"));
        // The SSID LanFixture joins.
        assertEquals("HomeWifi", feedback.get("currentSSID"));
        Map<String, JsonObject> devices = new HashMap<>();
        // Each allDevice entry is a JSON string, keyed here by MAC; the LAN device is flagged
        // local and the cloud one remote.
        for (Object json : (List<?>) feedback.get("allDevice")) {
            JsonObject device = new Gson().fromJson((String) json, JsonObject.class);
            devices.put(device.get("macAddress").getAsString(), device);
        }
        assertTrue(devices.get(LAN).get("local").getAsBoolean());
        assertTrue(devices.get(CLOUD).get("remote").getAsBoolean());
        assertEquals("AK001-ZJ2101", devices.get(CLOUD).get("moduleId").getAsString());

        // Both APIs answer getUserInfo with the same user and stored token.
        for (String api : List.of("FeedbackApi", "BusinessApi")) {
            Map<?, ?> user = (Map<?, ?>) dart.call(P + api + ".getUserInfo", null).get("result");
            assertEquals("dan@example.com", user.get("userId"));
            assertEquals(AppSettings.getInstance().getToken(), user.get("token"));
        }
        screen.pause().stop().destroy();
    }
}
