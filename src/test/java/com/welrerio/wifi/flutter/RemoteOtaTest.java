/*
 * Opens the cloud firmware update page for one device and checks each part of its exchange with
 * the Dart side. The page answers getAppConfig with the test server's address and the account
 * token. It relays the device's MQTT messages to Dart, which a second client publishes through a
 * real broker. Once the Dart side pops with a result, the activity finishes with RESULT_OK.
 */
package com.welrerio.wifi.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.welrerio.testing.DartSide;
import com.welrerio.testing.Mosquitto;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.flutter.utils.FlutterUtil;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * The cloud firmware update page: its settings for the server, the update's progress from the
 * device's MQTT topic (Debian's mosquitto as the broker), and its result back to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteOtaTest extends CloudTestBase {
    /**
     * RemoteOtaApi names calls from Dart into native code; FlutterRemoteOtaApi names messages
     * native code sends to Dart.
     */
    private static final String P = "dev.flutter.pigeon.";
    @Rule
    public final Mosquitto broker = new Mosquitto();

    @Test
    public void theUpdatePageGetsTheServerSettingsTheDevicesProgressAndGivesItsResultBack() throws Exception {
        // The server's mqtt/info answers 40004 without a broker, so the broker is set before the
        // connection manager asks for it.
        server.setMqttBroker(broker.address());
        signUp("eve@example.com", "pw");
        ConnectionManager.createConnectionManager(null); // with the account's MQTT client
        ConnectionManager manager = ConnectionManager.getCurrent();
        // Waits until the account's MQTT client is connected, since the page's progress comes
        // through that client.
        idleUntil(() -> manager.getMqttClient().isConnected());

        // as a control screen opens it for a device online in the cloud
        Intent intent = FlutterUtil.createRemoteOtaIntent(RuntimeEnvironment.getApplication(), null, null, "fixes")
                .putExtra("deviceId", "AABBCC000174");
        ActivityController<ZGFlutterOtaActivity> page = Robolectric.buildActivity(ZGFlutterOtaActivity.class, intent).setup();
        DartSide dart = new DartSide(page.get().getFlutterEngine().getDartExecutor());
        Map<?, ?> config = (Map<?, ?>) dart.call(P + "RemoteOtaApi.getAppConfig", null).get("result");
        assertEquals(server.getBaseUrl(), config.get("baseUrl"));
        assertEquals(AppSettings.getInstance().getToken(), config.get("token"));

        List<Object> progress = dart.listen(P + "FlutterRemoteOtaApi.onMQTTDataUpdate");
        MqttClient cloud = new MqttClient("tcp://" + broker.address(), "cloud", new MemoryPersistence());
        cloud.connect();
        // The device topic is the user id, the MAC and "mh-device", joined by slashes.
        String topic = AppSettings.getInstance().getUserId() + "/AABBCC000174/mh-device";
        // Both messages are published again on every poll, at QoS 1 and not retained, until
        // something reaches Dart. Copies sent before the page was listening therefore do no harm.
        idleUntil(() -> {
            try {
                cloud.publish(topic, "{\"type\":\"device.status\",\"body\":\"on\"}".getBytes(StandardCharsets.UTF_8), 1, false);
                cloud.publish(topic, "{\"type\":\"device.ota\",\"body\":\"50\"}".getBytes(StandardCharsets.UTF_8), 1, false);
                Thread.sleep(50);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !progress.isEmpty();
        });
        // Every relayed message must equal {body: "50"}, so the device.status message never
        // reaches Dart.
        assertTrue(progress.stream().allMatch(Map.of("body", "50")::equals));
        cloud.disconnect();

        dart.call(P + "RemoteOtaApi.popToNativeWithResult", Map.of("data", "done"));
        assertTrue(page.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.get()).getResultCode());
        page.destroy();
        // The MQTT connection is closed and destroyed only after the page is gone.
        manager.Close();
        manager.destroyMqtt();
    }
}
