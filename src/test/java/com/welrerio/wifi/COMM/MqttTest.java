package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.PIX01.blev2.R;
import com.welrerio.testing.Mosquitto;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseDeviceInfo.ConnectionStatusRemote;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.activity.TestActivity;
import com.welrerio.wifi.activity.User.AccountManageActivity;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.mqtt.topic.PublishTopic;
import com.welrerio.wifi.service.MqttService;

import common.utils.hex.HexUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.QoS;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Remote control over MQTT against mosquitto: the cloud server stand-in hands out the broker's
 * address in mqtt/info, and a client on the broker plays the devices.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttTest extends CloudTestBase {
    @Rule
    public final LanFixture lan = new LanFixture();
    /**
     * The broker's address, port, log and peer clients come from this rule.
     */
    @Rule
    public final Mosquitto broker = new Mosquitto();

    /**
     * Filled by the peer client listening on the control topic; nextCommand drains it.
     */
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /**
     * The peer client that plays the devices; signIn or a test opens it and closeMqtt disconnects
     * it.
     */
    private MqttClient devices;
    /**
     * The account's user id from the login response, the first level of both the control and
     * device topics.
     */
    private String uuid;
    /**
     * Set by load or by a test directly; closeMqtt destroys its MQTT client after each test.
     */
    private ConnectionManager manager;

    @After
    public void closeMqtt() throws Exception {
        if (manager != null) {
            // Stops the app's MQTT client first so it does not outlive the test and reconnect.
            manager.destroyMqtt();
        }
        // The peer may already be disconnected, for example after the broker was stopped.
        if (devices != null && devices.isConnected()) {
            devices.disconnect();
        }
    }

    @Test
    public void aCommandGoesOutOnTheControlTopicAndTheDevicesResponseComesBackAsHex() throws Exception {
        signIn("mqtt1@example.com");
        load();
        AtomicReference<String> reply = new AtomicReference<>();
        // The reply arrives asynchronously through subscribe; the 14 passed here equals the byte
        // length of state()'s reply.
        ServerApi.sendMqttCommand("AABBCC000180", ProtocolCodec.buildStateQuery(), 14).subscribe(reply::set);

        JSONObject command = nextCommand("AABBCC000180");
        assertEquals("device.request", command.getString("type"));
        assertEquals("mqtt1@example.com", command.getString("userId"));
        assertEquals("AABBCC000180", command.getJSONArray("body").getJSONObject(0).getString("mac"));
        // The command's value is the state query from buildStateQuery, as hex.
        assertEquals("818a8b96", command.getJSONArray("body").getJSONObject(0).getString("value"));
        publish("AABBCC000180", "{\"type\":\"device.response\",\"body\":{\"value\":\"8104\"}}"); // too short: not the reply
        // Only this full 14-byte state answers the command; the earlier two-byte answer is passed
        // over.
        publish("AABBCC000180", response(state(0x23)));
        LanFixture.idleUntil(() -> reply.get() != null, 10000);
        assertEquals(state(0x23), reply.get());
    }

    @Test
    public void aPublishGivenACallbackTellsItOnceTheMessageIsSent() throws Exception {
        signIn("mqtt7@example.com");
        load();
        AtomicReference<Boolean> sent = new AtomicReference<>();
        // Publishes straight through the app's MQTT client on the control topic, at most once,
        // with a callback.
        manager.getMqttClient().publish(new PublishTopic(uuid + "/1/mh-control", QoS.AT_MOST_ONCE), "{}", new Callback<Void>() {
            @Override
            public void onSuccess(Void value) {
                sent.set(true);
            }

            @Override
            public void onFailure(Throwable failure) {
                sent.set(false);
            }
        });
        // The peer receiving the message comes first; the callback result is then awaited on the
        // looper.
        assertNotNull(commands.poll(10, TimeUnit.SECONDS));
        LanFixture.idleUntil(() -> sent.get() != null, 10000);
        assertTrue(sent.get());
    }

    @Test
    public void statusMessagesSetStateAndOnlineAndQueryRoundsAskDevicesNotOnline() throws Exception {
        signIn("mqtt2@example.com", "AABBCC000181", "AABBCC000182");
        // One device reported offline by the server and one online, to see how each is asked and
        // updated.
        server.setDeviceOnline("AABBCC000181", false);
        load("AABBCC000181", "AABBCC000182");
        BaseDeviceInfo silent = manager.findDeviceInfoByMacAddress("AABBCC000181");
        BaseDeviceInfo lamp = manager.findDeviceInfoByMacAddress("AABBCC000182");
        LanFixture.idleUntil(() -> lamp.getDeviceState() != null, 10000); // the server's state: off

        // A status with state and an online flag sets the lamp's state bytes and opens it.
        publish("AABBCC000182", status(state(0x23), true));
        LanFixture.idleUntil(() -> lamp.getDeviceState().isOpen(), 10000);
        assertEquals(state(0x23), HexUtil.bytesToHex(lamp.getDeviceState().getStateData()));
        publish("AABBCC000182", "{\"type\":\"device.status\",\"body\":{\"online\":false}}");
        LanFixture.idleUntil(() -> lamp.getConnectionStatusRemote() == ConnectionStatusRemote.RemoteOffLine, 10000);
        // The device the server reported offline is also remote offline here.
        assertEquals(ConnectionStatusRemote.RemoteOffLine, silent.getConnectionStatusRemote());

        commands.clear();
        // Advancing the looper clock by 7 seconds lets the next query round run; the queue was
        // cleared so only that round's commands count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the next round asks it again
        assertEquals("818a8b96", nextCommand("AABBCC000181").getJSONArray("body").getJSONObject(0).getString("value"));
        // Answering the query brings the silent device online and stores the replied state.
        publish("AABBCC000181", response(state(0x24)));
        LanFixture.idleUntil(() -> silent.getConnectionStatusRemote() == ConnectionStatusRemote.RemoteOnLine, 10000);
        LanFixture.idleUntil(() -> silent.getDeviceState() != null, 10000);
        assertEquals(state(0x24), HexUtil.bytesToHex(silent.getDeviceState().getStateData()));
    }

    @Test
    public void theQueryRoundsAskANewProtocolDeviceNotOnlineWithTheExtendedQuery() throws Exception {
        signIn("mqtt6@example.com");
        SOModuleItem module = module("AABBCC000186");
        // The module is bound with LED version 10 before load, so the first round already uses the
        // extended query.
        module.ledVersionNum = 10; // LED version 10 and up speaks the new protocol
        bindDevice(module);
        server.setDeviceOnline("AABBCC000186", false);
        load("AABBCC000186");
        // A new protocol device not online is asked with a value different from the plain query's.
        assertEquals("ea818a8b80", nextCommand("AABBCC000186").getJSONArray("body").getJSONObject(0).getString("value"));

        commands.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // the next round asks it again, the same way
        assertEquals("ea818a8b80", nextCommand("AABBCC000186").getJSONArray("body").getJSONObject(0).getString("value"));
    }

    @Test
    public void theMacIsTheTopicsSecondLevelAndMalformedMessagesAreDropped() throws Exception {
        signIn("mqtt3@example.com", "AABBCC000183");
        BaseDeviceInfo lamp = load("AABBCC000183").findDeviceInfoByMacAddress("AABBCC000183");
        LanFixture.idleUntil(() -> lamp.getDeviceState() != null, 10000);

        publish("AABBCC000183", "not json");
        // The malformed messages come first: not JSON, a body that is an array, and a state
        // without an online flag; none may open the lamp.
        publish("AABBCC000183", "{\"type\":\"device.status\",\"body\":[" + status(state(0x23), true) + "]}");
        publish("AABBCC000183", "{\"type\":\"device.status\",\"body\":{\"state\":\"" + state(0x23) + "\"}}"); // no online flag
        // Published on a lower-case mac topic; the lamp still goes offline, so the mac is matched
        // regardless of case.
        publish("aabbcc000183", "{\"type\":\"device.status\",\"body\":{\"online\":false}}");
        LanFixture.idleUntil(() -> lamp.getConnectionStatusRemote() == ConnectionStatusRemote.RemoteOffLine, 10000);
        // Messages on one topic arrive in order, so once the offline status took effect the
        // earlier ones were handled without opening the lamp.
        assertFalse(lamp.getDeviceState().isOpen());
    }

    @Test
    public void theClientConnectsWithTheServersInfoReconnectsAfterTheBrokerRestartsAndClosesOnSignOut() throws Exception {
        // Loading starts before sign in, so the MQTT client must come up only on the later load.
        manager = lan.startLoading("127.0.0.189", null); // the app starts signed out
        signIn("mqtt4@example.com");
        manager.startLoadDevices("HomeWifi"); // and loads again once signed in
        LanFixture.idleUntil(manager::isMqttControlEnable, 15000);
        // The broker's connect log line must carry the account's user name as given in the
        // server's info.
        assertTrue(broker.log(), broker.log().contains("(p2, c1, k60, u'mqtt4@example.com')")); // the server's login info

        broker.stop();
        LanFixture.idleUntil(() -> !manager.isMqttControlEnable(), 10000);
        // After a restart the client must reconnect by itself; a new peer is opened because the
        // old one lost its connection.
        broker.start();
        LanFixture.idleUntil(manager::isMqttControlEnable, 15000);
        devices = broker.peer(uuid + "/1/mh-control", commands);
        AtomicReference<String> reply = new AtomicReference<>();
        ServerApi.sendMqttCommand("AABBCC000184", ProtocolCodec.buildStateQuery(), 14).subscribe(reply::set);
        nextCommand("AABBCC000184");
        publish("AABBCC000184", response(state(0x23)));
        LanFixture.idleUntil(() -> reply.get() != null, 10000);

        // An expired token makes the next load end in network state 1 before the sign out runs.
        AppSettings.getInstance().setToken("expired"); // the session expires; the banner's sign out
        manager.startLoadDevices("HomeWifi");
        LanFixture.idleUntil(() -> manager.getNetWorkState() == 1, 10000);
        AccountManageActivity.logoutUser(manager.getUserUniId()).subscribe();
        // Sign out must unsubscribe and disconnect from the broker and disable MQTT control.
        LanFixture.idleUntil(() -> broker.log().contains("Received DISCONNECT"), 10000);
        assertTrue(broker.log().contains("Received UNSUBSCRIBE"));
        assertFalse(manager.isMqttControlEnable());
    }

    @Test
    public void theTestScreenConnectsSubscribesPublishesAndShowsWhatItReceives() throws Exception {
        String topic = "81b386d1-f600-11e9-99dd-0c9d9265d677";
        BlockingQueue<String> heard = new LinkedBlockingQueue<>();
        devices = broker.peer(topic, heard);
        // Static fields on TestActivity, set before the activity is built so it connects to this
        // broker.
        TestActivity.brokerHost = "127.0.0.1";
        TestActivity.brokerPort = broker.port;
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        // Building the screen starts MqttService; it subscribes asynchronously, so the test waits
        // for the Subscribe log line.
        assertEquals(MqttService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        LanFixture.idleUntil(() -> ShadowLog.getLogsForTag("TestActivity").stream().anyMatch(log -> log.msg.equals("Subscribe")), 15000);

        screen.findViewById(R.id.bt_publish).performClick();
        String request = heard.poll(10, TimeUnit.SECONDS);
        assertNotNull(request);
        // The published request carries the state query as hexData.
        assertTrue(request, request.contains("\"hexData\":\"818a8b96\""));
        devices.publish(topic, "{\"type\":\"response\"}".getBytes(StandardCharsets.UTF_8), 1, false);
        // The screen shows each message it receives as the topic, a colon and space, then the
        // payload.
        LanFixture.idleUntil(() -> (topic + ": {\"type\":\"response\"}").equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /**
     * Signs in with the broker's address at the server and binds the devices; a client on the
     * broker listens on the account's control topic.
     */
    private void signIn(String user, String... macs) throws Exception {
        // The broker address must be set before sign up and load so the server hands it out with
        // the account.
        server.setMqttBroker(broker.address());
        signUp(user, "pw");
        for (String mac : macs) {
            bindDevice(mac);
        }
        uuid = AppSettings.getInstance().getLoginResponse().userUniID;
        // Listens on the control topic; every message published there lands in commands.
        devices = broker.peer(uuid + "/1/mh-control", commands);
    }

    /**
     * The app's connection manager, loading as the app does, once its MQTT control is ready and the
     * devices are listed.
     */
    private ConnectionManager load(String... macs) throws Exception {
        // Every test loads from the same address; the devices come from the server's bound list.
        manager = lan.startLoading("127.0.0.189", null);
        // With no macs only the MQTT control is awaited.
        LanFixture.idleUntil(() -> manager.isMqttControlEnable()
                && Arrays.stream(macs).allMatch(mac -> manager.findDeviceInfoByMacAddress(mac) != null), 15000);
        return manager;
    }

    /**
     * The next command on the control topic for the device mac; others are passed over.
     */
    private JSONObject nextCommand(String mac) throws Exception {
        // Each wait is up to 10 seconds, and commands for other devices are discarded from the
        // queue as they are read.
        for (String command; (command = commands.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (command.contains(mac)) {
                // The part after the first space is parsed as JSON; with no space, indexOf gives
                // -1 and the whole string is parsed.
                return new JSONObject(command.substring(command.indexOf(' ') + 1));
            }
        }
        throw new AssertionError("no command for " + mac);
    }

    private void publish(String mac, String json) throws Exception {
        // Device topics are the user id, the mac and mh-device, sent at QoS 1 without retain.
        devices.publish(uuid + "/" + mac + "/mh-device", json.getBytes(StandardCharsets.UTF_8), 1, false);
    }

    private static String response(String hex) {
        return "{\"type\":\"device.response\",\"body\":{\"value\":\"" + hex + "\"}}";
    }

    private static String status(String hex, boolean online) {
        return "{\"type\":\"device.status\",\"body\":{\"state\":\"" + hex + "\",\"online\":" + online + "}}";
    }

    /**
     * A 14-byte state of a type 04 lamp with the power byte given, red, in lower-case hex.
     */
    private static String state(int power) {
        byte[] state = {(byte) 0x81, 0x04, (byte) power, 0x61, 0, 0x10, (byte) 0xFF, 0, 0, 0, 9, 0, (byte) 0xF0, 0};
        for (int i = 0; i < 13; i++) {
            // The last byte is the sum of the first 13, wrapped to a byte: for power 0x23 the sum
            // is 785, which wraps to 17, so the hex ends in 11.
            state[13] += state[i];
        }
        return HexUtil.bytesToHex(state);
    }
}
