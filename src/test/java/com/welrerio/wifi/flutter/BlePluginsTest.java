/*
 * Hosts WelrerioBleFlutterActivity in Robolectric and talks to its plugins over the engine's
 * Pigeon channels through DartSide. DartSide's call returns the reply right away, send returns a
 * reference that fills in later, and listen collects pushes into a list. Lights are ZgLight
 * objects over BleDeviceSide. setUp grants permissions, enables the adapter, clears the data
 * source instance and builds the activity. start syncs the devices and runs the handlers until
 * each light is online. The tests then cover permissions, device and group commands, connecting,
 * provisioning and OTA.
 */
package com.welrerio.wifi.flutter;

import static com.welrerio.testing.BleDeviceSide.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrerio.testing.BleDeviceSide;
import com.welrerio.testing.DartSide;
import com.welrerio.testing.ZgLight;
import com.welrerio.wifi.flutter.bean.ble.BleDataSource;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Common.App;

import common.utils.hex.HexUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The BLE plugins as the app's Flutter screen registers them, the Dart side played on their
 * channels, the lights played on Robolectric's Bluetooth shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePluginsTest {
    /**
     * Prefix of every channel name. A channel is this prefix, then the API name, a dot and the
     * method.
     */
    private static final String P = "dev.flutter.pigeon.";
    /**
     * L1 and L2 are synced as d1 and d2.
     */
    private static final String L1 = "AA:BB:CC:00:01:90";
    private static final String L2 = "AA:BB:CC:00:01:91";
    /**
     * NEW is never in SYNC, so a scan reports it as new, and connect and provision treat it as
     * unknown unless a test syncs it itself.
     */
    private static final String NEW = "AA:BB:CC:00:01:92";
    /**
     * Two BLE lights with productId 162 and a group g1 holding both. Commands and pushes use the
     * ids d1, d2 and g1, not the MACs.
     */
    private static final String SYNC = "{\"devices\":[{\"id\":\"d1\",\"mac\":\"" + L1 + "\",\"name\":\"Desk\",\"deviceType\":4,"
            + "\"productId\":162,\"entityType\":\"BLE\"},{\"id\":\"d2\",\"mac\":\"" + L2 + "\",\"name\":\"Bed\",\"deviceType\":4,"
            + "\"productId\":162,\"entityType\":\"BLE\"}],\"groups\":[{\"groupId\":\"g1\",\"name\":\"Room\",\"entityType\":\"BLE\","
            + "\"groupDevices\":[\"d1\",\"d2\"]}]}";

    /**
     * Kept so tearDown can take the same activity through its closing lifecycle.
     */
    private ActivityController<WelrerioBleFlutterActivity> host;
    private DartSide dart;
    /**
     * Every onDeviceUpdate push, oldest first. lastUpdate reads them from the newest.
     */
    private List<Object> updates;

    @Before
    public void setUp() {
        // Grants the scan, connect, advertise and location permissions, which the permission
        // report in the first test expects to read as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        App.getInstance().ensureInitialized();
        ReflectionHelpers.setStaticField(BleDataSource.class, "instance", null); // another test's lights and links
        host = Robolectric.buildActivity(WelrerioBleFlutterActivity.class).setup();
        // DartSide sends through the engine's DartExecutor, the messenger the plugins registered
        // their handlers on.
        dart = new DartSide(host.get().getFlutterEngine().getDartExecutor());
        updates = dart.listen(P + "NativeDeviceControlCallbackApi.onDeviceUpdate");
    }

    @After
    public void tearDown() {
        host.pause().stop().destroy();
    }

    /**
     * Reads the arguments as key, value pairs. Keys are cast to String, and an odd count runs past
     * the end of the array on keysAndValues[i + 1].
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * The Flutter side's devices synced and the handlers started, the lights advertising one
     * after the other. Each advertises again, as lights do, until the app has it online: a handler
     * busy with its lock passes an advert over.
     */
    private void start(ZgLight... lights) throws InterruptedException {
        dart.call(P + "ConfigPlugin.syncDevicesAndGroups", map("json", SYNC));
        dart.call(P + "ConfigPlugin.startHandler", null);
        // Runs the main-looper tasks these two calls posted before any light advertises.
        shadowOf(Looper.getMainLooper()).idle();
        for (ZgLight light : lights) {
            // Any light not at L1 is taken to be d2, so start only works with the L1 and L2
            // lights. The provisioning test passes no lights, so it only syncs and starts the
            // handlers.
            String id = L1.equals(light.side.address) ? "d1" : "d2";
            // Each pass advertises once more and then looks at the newest push for this id. The
            // wait ends when the id's state attribute reads ONLINE, or at the 5 s limit.
            runUntil(() -> {
                light.advertise();
                JsonObject update = lastUpdate(id);
                return update != null && "ONLINE".equals(update.getAsJsonObject("attributes").get("state").getAsString());
            }, 5000);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> result(AtomicReference<Map<String, Object>> reply, long timeoutMs) throws InterruptedException {
        runUntil(() -> reply.get() != null, timeoutMs);
        return (Map<String, Object>) reply.get().get("result");
    }

    /** The devices of the last onDeviceUpdate push, by id. */
    @SuppressWarnings("unchecked")
    private JsonObject lastUpdate(String id) {
        // Goes newest first, so the latest state for the id wins. Each push carries its devices as
        // JSON strings, which are parsed one by one. When no push names the id, the result is
        // null.
        for (int i = updates.size() - 1; i >= 0; i--) {
            for (Object json : (List<Object>) ((Map<String, Object>) updates.get(i)).get("devices")) {
                JsonObject device = JsonParser.parseString((String) json).getAsJsonObject();
                if (device.get("id").getAsString().equals(id)) {
                    return device;
                }
            }
        }
        return null;
    }

    /**
     * Builds the map pushCommand reads. controlId is a device or group id, exeType is DEVICE or
     * GROUP, and cmd holds hex plus the optional responseCount and cmdId.
     */
    private static Map<String, Object> command(String exeType, String id, Map<String, Object> cmd) {
        return map("controlId", id, "exeType", exeType, "cmd", cmd);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void permissionsAreReportedAndSyncedLightsComeOnlineWhileTheHandlersRun() throws Exception {
        // 0xA2 is 162, the productId given to both lights in SYNC.
        ZgLight light = new ZgLight(L1, 0xA2);
        List<Object> permissionPushes = dart.listen(P + "PermissionStateNotify.onPermissionStateChange");
        // The permission states come back as JSON strings under "jsons": Bluetooth first, then
        // location.
        List<Object> permissions = (List<Object>) ((Map<String, Object>) dart.call(P + "ConfigPlugin.getDependenciesPermissions", null).get("result")).get("jsons");
        assertTrue(((String) permissions.get(0)).contains("\"permission\":\"bluetooth\",\"isGrant\":true"));
        assertTrue(((String) permissions.get(1)).contains("\"permission\":\"locationPermission\",\"isGrant\":true"));

        // Location services: the settings screen opens, and the call is answered once it returns.
        AtomicReference<Map<String, Object>> asked = dart.send(P + "ConfigPlugin.requestPermission", map("permission", "locationServer"));
        // The request opens the location settings screen for a result. The Dart reply stays null
        // until receiveResult hands that result back and the looper runs.
        ShadowActivity.IntentForResult settings = shadowOf(host.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        assertNull(asked.get());
        shadowOf(host.get()).receiveResult(settings.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(asked.get().containsKey("result"));

        start(light);
        // start already saw d1 online. This only makes sure a d1 push is present before its state
        // is read.
        runUntil(() -> lastUpdate("d1") != null, 10000);
        assertEquals("ONLINE", lastUpdate("d1").getAsJsonObject("attributes").get("state").getAsString());

        // The handlers stopped with the board: the radio stops scanning.
        dart.call(P + "ConfigPlugin.stopHandler", map("withAction", "stopDisBoard"));
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping with "stopDisBoard" must leave the LE scanner with no active scans.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        // Bluetooth going off is pushed to the Dart side.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // The adapter is switched off, and the state-change broadcast carrying STATE_OFF is sent
        // by hand. The idle then delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // Compares the newest push with a whole map, so any extra key in it would fail.
        assertEquals(map("permission", "bluetooth", "isGrant", false), permissionPushes.get(permissionPushes.size() - 1));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lightsAndGroupsAreControlledFromTheControlChannel() throws Exception {
        ZgLight desk = new ZgLight(L1, 0xA2);
        ZgLight bed = new ZgLight(L2, 0xA2);
        List<Object> responses = dart.listen(P + "NativeDeviceControlCallbackApi.onReceiveDeviceResponse");
        start(desk, bed);

        // The state query: answered, and the state pushed to the Dart side.
        Map<String, Object> query = result(dart.send(P + "FlutterDeviceControlApi.pushCommand",
                command("DEVICE", "d1", map("hex", HexUtil.bytesToHex(ProtocolCodec.buildStateQuery())))), 8000);
        // resultCode is compared with a Long, the type the reply carries here. An int 0 would not
        // be equal.
        assertEquals(0L, query.get("resultCode"));
        // The state pushed for d1 has 14 bytes, the length a state query answers with.
        runUntil(() -> lastUpdate("d1").getAsJsonArray("stateData").size() == 14, 3000);

        // A group command reaches each member.
        Map<String, Object> off = result(dart.send(P + "FlutterDeviceControlApi.pushCommand",
                command("GROUP", "g1", map("hex", HexUtil.bytesToHex(ProtocolCodec.buildPowerCommand(false, false))))), 8000);
        assertEquals(0L, off.get("resultCode"));
        // One command sent to g1 must turn off both lights, as their drivers show.
        runUntil(() -> !desk.driver.isOn() && !bed.driver.isOn(), 5000);

        // A command with a reply of its own: the reply is pushed to the Dart side.
        Map<String, Object> echo = result(dart.send(P + "FlutterDeviceControlApi.pushCommand",
                command("DEVICE", "d2", map("hex", "0102", "responseCount", 1, "cmdId", "32"))), 8000);
        assertEquals(0L, echo.get("resultCode"));
        runUntil(() -> !responses.isEmpty(), 3000);
        Map<String, Object> response = (Map<String, Object>) responses.get(0);
        assertEquals(L2, response.get("devId"));
        assertEquals(map("cmdId", 32, "hex", "0102"), response.get("responseData"));

        // A list of commands, each sent as it comes.
        String on = "{\"controlId\":\"d1\",\"exeType\":\"DEVICE\",\"cmd\":{\"hex\":\"" + HexUtil.bytesToHex(ProtocolCodec.buildPowerCommand(true, false)) + "\"}}";
        // pushCommandList takes each command as a JSON string with the same fields command()
        // builds.
        assertEquals(0L, result(dart.send(P + "FlutterDeviceControlApi.pushCommandList", map("commands", Arrays.asList(on))), 1000).get("resultCode"));
        runUntil(desk.driver::isOn, 3000);

        Map<String, Object> info = (Map<String, Object>) dart.call(P + "FlutterDeviceControlApi.requestDeviceInfo", map("devId", "d1")).get("result");
        assertEquals(L1, info.get("macAddress"));
        Map<String, Object> group = (Map<String, Object>) dart.call(P + "FlutterDeviceControlApi.requestGroupInfo", map("groupId", "g1")).get("result");
        assertEquals(Arrays.asList("d1", "d2"), group.get("groupDeviceIds"));
        Map<String, Object> unknown = result(dart.send(P + "FlutterDeviceControlApi.pushCommand", command("DEVICE", "d9", map("hex", "00"))), 1000);
        // d9 is in no sync, so pushCommand answers with the code -11.
        assertEquals(-11L, unknown.get("resultCode"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRequestWhoseReplyHasNoTextPayloadIsStillAnsweredAndTheReplyIsPushedAsHex() throws Exception {
        // A light that answers a request (command 10) with an object for its payload.
        byte[] answer = "{\"payload\":{\"a\":1}}".getBytes(StandardCharsets.UTF_8);
        ZgLight desk = new ZgLight(L1, 0xA2) {
            @Override
            public void onWrite(BleDeviceSide device, UUID characteristic, byte[] value) {
                // Byte 1 of a write to WRITE carries the command. Command 10 gets the JSON answer,
                // echoing byte 0 of the request, and every other write goes to the light's usual
                // handling.
                if (WRITE.equals(characteristic) && value[1] == 10) {
                    reply(value[0], 10, answer);
                } else {
                    super.onWrite(device, characteristic, value);
                }
            }
        };
        List<Object> responses = dart.listen(P + "NativeDeviceControlCallbackApi.onReceiveDeviceResponse");
        start(desk);

        Map<String, Object> asked = result(dart.send(P + "FlutterDeviceControlApi.pushCommand",
                command("DEVICE", "d1", map("hex", "0102", "responseCount", 1))), 8000);
        assertEquals(0L, asked.get("resultCode"));
        runUntil(() -> !responses.isEmpty(), 3000);
        // The reply's payload is an object rather than text, so the whole reply body is pushed as
        // hex.
        assertEquals(map("cmdId", 10, "hex", HexUtil.bytesToHex(answer)), ((Map<String, Object>) responses.get(0)).get("responseData"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aLightIsConnectedAndDisconnectedOnRequest() throws Exception {
        ZgLight desk = new ZgLight(L1, 0xA2);
        start(desk);

        AtomicReference<Map<String, Object>> connecting = dart.send(P + "AutoConnectPlugin.connect", map("mac", L1));
        // Asked while the connect is still pending, so the info names L1. Once connected, the same
        // call reports no mac.
        Map<String, Object> during = (Map<String, Object>) dart.call(P + "AutoConnectPlugin.getCurrentConnectingInfo", null).get("result");
        assertEquals(map("success", true), result(connecting, 5000));
        assertEquals(L1, during.get("mac"));
        assertTrue(desk.side.isLinked());
        runUntil(() -> "CONNECTED".equals(lastUpdate("d1").getAsJsonObject("attributes").get("state").getAsString()), 3000);
        assertNull(((Map<String, Object>) dart.call(P + "AutoConnectPlugin.getCurrentConnectingInfo", null).get("result")).get("mac"));
        // NEW is not synced, so connecting to it fails.
        assertEquals(map("success", false), result(dart.send(P + "AutoConnectPlugin.connect", map("mac", NEW)), 1000));

        dart.call(P + "AutoConnectPlugin.disconnect", map("mac", L1));
        runUntil(() -> !desk.side.isLinked(), 3000);

        // While the app connects in the background, commands are turned away.
        dart.call(P + "AutoConnectPlugin.setIsBackgroundConnecting", map("isConnecting", true));
        Map<String, Object> refused = result(dart.send(P + "FlutterDeviceControlApi.pushCommand", command("DEVICE", "d1", map("hex", "00"))), 1000);
        // While the background-connecting flag is set, pushCommand answers with the code -14.
        assertEquals(-14L, refused.get("resultCode"));
        dart.call(P + "AutoConnectPlugin.setIsBackgroundConnecting", map("isConnecting", false));
    }

    @Test
    public void aConnectThatFailsOnANonConnectLightDoesNotTurnAwayTheNextConnect() throws Exception {
        ZgLight desk = new ZgLight(L1, 0xA2);
        // This sync replaces SYNC. It puts d1 at L1 with no name and d3 at NEW as a BROADCAST_BLUE
        // device, and sets broadcastBluetoothNetwork to 7.
        dart.call(P + "ConfigPlugin.syncDevicesAndGroups", map("json", "{\"broadcastBluetoothNetwork\":7,\"devices\":[{\"id\":\"d1\",\"mac\":\"" + L1
                + "\",\"deviceType\":4,\"productId\":162,\"entityType\":\"BLE\"},{\"id\":\"d3\",\"mac\":\"" + NEW
                + "\",\"deviceType\":4,\"productId\":162,\"entityType\":\"BROADCAST_BLUE\"}]}"));
        dart.call(P + "ConfigPlugin.startHandler", null);
        shadowOf(Looper.getMainLooper()).idle();
        desk.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        // A non-connect light of network 7 (kind 2, mesh address 1), seen only in its advertisements.
        new BleDeviceSide(NEW, (device, characteristic, value) -> { })
                .advertise("ZG162", 0x1A33, new byte[]{2, 0, (byte) 0xA2, 1, 0, 0, 0, 7, 0, 1, 0, 0, 1, 1, 1, 1, 1});
        // Waits until pushes have named both d1 and d3.
        runUntil(() -> lastUpdate("d1") != null && lastUpdate("d3") != null, 5000);

        // The non-connect light cannot be connected; the light after it still can.
        assertEquals(map("success", false), result(dart.send(P + "AutoConnectPlugin.connect", map("mac", NEW)), 1000));
        assertEquals(map("success", true), result(dart.send(P + "AutoConnectPlugin.connect", map("mac", L1)), 5000));
        assertTrue(desk.side.isLinked());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNewLightIsFoundAndProvisioned() throws Exception {
        ZgLight known = new ZgLight(L1, 0xA2);
        ZgLight fresh = new ZgLight(NEW, 0xA2);
        List<Object> found = dart.listen(P + "ScanResultNotify.scanResult");
        List<Object> timeouts = dart.listen(P + "ScanResultNotify.onTimeout");
        start();
        // The scan runs for 2000 ms, and once it ends the onTimeout push below is expected.
        dart.call(P + "DeviceProvisionPlugin.startScan", map("type", "BLE", "timeout", 2000));
        known.advertise();
        fresh.advertise();
        shadowOf(Looper.getMainLooper()).idle();

        // Only the light the app does not have yet is reported.
        assertEquals(1, found.size());
        List<Object> devices = (List<Object>) ((Map<String, Object>) found.get(0)).get("json");
        JsonObject device = JsonParser.parseString((String) devices.get(0)).getAsJsonObject();
        assertEquals(NEW, device.get("macAddress").getAsString());
        assertEquals(162, device.get("productId").getAsInt());

        // Provisioning with empty data answers with code 0 and the network JSON that the light
        // returns.
        Map<String, Object> provisioned = result(dart.send(P + "DeviceProvisionPlugin.provisionDevice", map("deviceMac", NEW, "provisionData", new HashMap<>())), 8000);
        assertEquals(0L, provisioned.get("code"));
        assertEquals("{\"ssid\":\"HomeNet\",\"ip\":\"127.0.0.190\"}", provisioned.get("msg"));
        // The first frame written to the new light has 13 in byte 1, the same position that
        // carries 10 in the request test above.
        assertEquals(13, fresh.frames.get(0)[1]);
        Map<String, Object> missing = result(dart.send(P + "DeviceProvisionPlugin.provisionDevice", map("deviceMac", L2, "provisionData", new HashMap<>())), 1000);
        // L2 was not seen in this scan, so provisioning it answers with the code -5.
        assertEquals(-5L, missing.get("code"));

        runUntil(() -> !timeouts.isEmpty(), 3000);
        // The timeout push carries the scan type it ends.
        assertEquals(map("type", "BLE"), timeouts.get(0));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void firmwareFromItsFileIsSentInSlicesAndCheckedAndTheDartSideHearsHowItGoes() throws Exception {
        ZgLight desk = new ZgLight(L1, 0xA2);
        ZgLight bed = new ZgLight(L2, 0xA2);
        List<Object> progress = dart.listen(P + "OTACallback.onProgress");
        List<Object> complete = dart.listen(P + "OTACallback.onComplete");
        List<Object> failed = dart.listen(P + "OTACallback.onFailed");
        start(desk, bed);

        List<Object> offers = (List<Object>) result(dart.send(P + "OTAPlugin.getEnableOTADevices", null), 1000).get("devices");
        JsonObject offer = JsonParser.parseString((String) offers.get(0)).getAsJsonObject();
        // The offer is for a light on 33.00A2.04.01, and the file named in it moves the light to
        // 33.00A2.05.01.
        assertEquals("ota/33_00A2_05_01.bin", offer.get("filePath").getAsString());
        assertEquals("33.00A2.04.01", offer.get("oldFirVer").getAsString());
        assertEquals("33.00A2.05.01", offer.get("newFirVer").getAsString());

        dart.call(P + "OTAPlugin.startOTA", map("mac", L1, "OTAFilePath", "ota/33_00A2_05_01.bin"));
        runUntil(() -> !complete.isEmpty(), 15000);
        // The asset is 1000 bytes and comes in one read. It must match, byte for byte, the image
        // the light gathered.
        byte[] file = new byte[1000];
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ota/33_00A2_05_01.bin")) {
            assertEquals(1000, in.read(file));
        }
        assertArrayEquals(file, desk.image.toByteArray());
        assertTrue(desk.imageAccepted);
        assertEquals(L1, ((Map<String, Object>) complete.get(0)).get("mac"));
        // Six slices of 178 bytes at most, each acknowledged by its sequence.
        List<Object> percents = new ArrayList<>();
        progress.forEach(push -> percents.add(((Map<String, Object>) push).get("progress")));
        // 1000 bytes in slices of at most 178 makes 5 full slices (890 bytes) and one of 110, six
        // in all. Each value is i*100/6, truncated, for i from 0 to 5, so 100/6 gives 16 and 500/6
        // gives 83. The list never reaches 100.
        assertEquals(Arrays.asList(0L, 16L, 33L, 50L, 66L, 83L), percents);

        // A light that does not answer the start: the failure reaches the Dart side.
        bed.silent = true;
        dart.call(P + "OTAPlugin.startOTA", map("mac", L2, "OTAFilePath", "ota/33_00A2_05_01.bin"));
        runUntil(() -> !failed.isEmpty(), 10000);
        assertEquals(L2, ((Map<String, Object>) failed.get(0)).get("mac"));
    }
}
