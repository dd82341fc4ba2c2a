/*
 * Runs a stored scene by tapping its row in the main list and checks which bytes each controller
 * then receives. The helpers build the scene and its steps as database rows, and `run` fires the
 * list's scene-click listener. `commands` filters each controller's received frames, and `withSum`
 * and `join` build the expected byte stream to compare against it. The first test covers each step
 * action on a colour controller and a strip. The second shows that steps for a disconnected or
 * unknown MAC are passed over while later steps still run.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static com.welrerio.wifi.COMM.LanFixture.ready;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.PIX01.blev2.R;
import com.google.gson.Gson;
import com.welrerio.wifi.ActivityMain;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Data.model.SceneDetailItem;
import com.welrerio.wifi.Data.model.SceneItem;
import com.welrerio.wifi.Device.capability.DeviceCalibrationInfo;
import com.welrerio.wifi.MainFragment;
import com.welrerio.wifi.WebService.Models.SoCustomMode;
import com.welrerio.wifi.adapter.GroupListAdapter;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.database.SceneDetailItemDao;

import common.utils.hex.HexUtil;
import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SceneRunTest {
    /**
     * Each test gets its own LanFixture, whose device and startLoading calls create the
     * controllers and the connection manager used below.
     */
    @Rule
    public final LanFixture lan = new LanFixture();

    /** The frame with its checksum: the low byte of the sum of the bytes before it. */
    private static byte[] withSum(int... values) {
        // One byte longer than the values, so that the last slot can hold the checksum.
        byte[] data = new byte[values.length + 1];
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
            // The sum is kept as an int and only narrowed at the end, so the cast keeps its low
            // byte. For example, withSum(0x61, 0x25, 50, 0x0F) sums 97 + 37 + 50 + 15 = 199 and
            // ends in 0xC7.
            sum += values[i];
        }
        data[values.length] = (byte) sum;
        return data;
    }

    /**
     * Frames are written in list order, so an expected list must follow the order in which the
     * commands are sent.
     */
    private static byte[] join(List<byte[]> frames) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frames.forEach(out::writeBytes);
        return out.toByteArray();
    }

    /**
     * What a controller received besides the state queries and clock settings of its sessions,
     * run together: commands that the stand-in does not know the length of arrive joined.
     */
    private static byte[] commands(LedControllerStandIn device) {
        // Drops every received frame whose first byte is 0x81 or 0x10 and joins the rest in
        // arrival order, so the assertions check both content and order. Each received array is
        // assumed to hold at least one byte.
        return join(device.getReceived().stream().filter(data -> data[0] != (byte) 0x81 && data[0] != 0x10).collect(Collectors.toList()));
    }

    /** A local scene, stored as the scene editor stores it without an account. */
    private static SceneItem scene(ConnectionManager manager) {
        // The scene carries the manager's user id and is saved before any step points at its
        // uniId.
        SceneItem scene = new SceneItem("Evening", manager.getUserUniId());
        DeviceNameStore.saveSceneItem(RuntimeEnvironment.getApplication(), scene);
        return scene;
    }

    /** A step of the scene, stored as the scene editor stores it without an account. */
    static void step(SceneItem scene, String mac, int deviceType, int action, int first, int second, int third, int fourth, String json) {
        SceneDetailItem item = new SceneDetailItem();
        // Every step gets a fresh random id. masterUniId links it to the scene, and targetUniId
        // holds the controller's MAC.
        item.uniId = UUID.randomUUID().toString();
        item.masterUniId = scene.getUniId();
        item.targetUniId = mac;
        item.deviceType = deviceType;
        item.recDate = new Date();
        item.lastUpdateDate = new Date();
        item.actionType = action;
        item.firstValue = first;
        item.secondValue = second;
        item.thirdValue = third;
        item.fourthValue = fourth;
        item.jsonData = json;
        SceneDetailItemDao.getInstance().save(item);
    }

    /** Taps the scene's row in the main list. */
    private static void run(ActivityMain main, SceneItem scene) {
        MainFragment list = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.a_main_fragment);
        // Reads the private field "adapterListener" by reflection, so renaming that field breaks
        // this helper.
        GroupListAdapter.GroupActionListener rows = ReflectionHelpers.getField(list, "adapterListener");
        rows.onSceneClick(scene);
    }

    @Test
    public void eachSceneStepReachesItsControllerAsTheFrameOfItsCommand() throws Exception {
        // Two controllers, both version 9 on port 5577: the first of type 0x04 and the second of
        // type 0xA2.
        LedControllerStandIn ufo = lan.device("127.0.0.40", "AABBCC000040", 0x04, 9, 5577);
        LedControllerStandIn strip = lan.device("127.0.0.41", "AABBCC000041", 0xA2, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.40", null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get(); // the list loads the devices again
        // Waits up to 10 s until both controllers are ready. The LED count is set only after that,
        // on the device info the manager then holds.
        idleUntil(() -> ready(manager, "AABBCC000040") && ready(manager, "AABBCC000041"), 10000);
        ((DeviceCalibrationInfo) manager.findDeviceInfoByMacAddress("AABBCC000041")).setLedCount(150); // as the strip setting keeps it

        // The custom-mode frame is built with ProtocolCodec itself and stored as hex in the step's
        // JSON, so the device must receive exactly the same bytes back.
        SceneItem scene = scene(manager);
        byte[] customMode = ProtocolCodec.buildCustomModeCommand(new int[]{Color.RED, Color.BLUE}, 10, DeviceNameStore.MODE_GRADUAL, false);
        SoCustomMode custom = new SoCustomMode();
        custom.type = 1;
        custom.name = "Mine";
        custom.cmdHex = HexUtil.bytesToHex(customMode);
        String ufoMac = "AABBCC000040";
        String stripMac = "AABBCC000041";
        // Actions 0 to 10 in order, matching the expected list below: power off, power on, colour,
        // warm white, warm and cold, built-in mode, custom mode, cold white, colour with white,
        // white levels, then a cold share of a brightness.
        step(scene, ufoMac, 0x04, 0, 0, 0, 0, 0, "");
        step(scene, ufoMac, 0x04, 1, 0, 0, 0, 0, "");
        step(scene, ufoMac, 0x04, 2, 255, 128, 0, 100, "");
        step(scene, ufoMac, 0x04, 3, 200, 0, 0, 0, "");
        step(scene, ufoMac, 0x04, 4, 100, 50, 0, 0, "");
        step(scene, ufoMac, 0x04, 5, 0x25, 50, 0, 0, "");
        step(scene, ufoMac, 0x04, 6, 1, 0, 0, 0, new Gson().toJson(custom));
        step(scene, ufoMac, 0x04, 7, 120, 0, 0, 0, "");
        step(scene, ufoMac, 0x04, 8, 0, 0, 255, 90, "");
        step(scene, ufoMac, 0x04, 9, 10, 20, 30, 0, "");
        step(scene, ufoMac, 0x04, 10, 25, 200, 0, 0, "");
        // The strip's expected colour frame ends in 150, the LED count set above. Its mode step
        // (3, 60, 1) arrives as 0x38, 3, 1, 60, with the second and third values swapped.
        step(scene, stripMac, 0xA2, 2, 0, 255, 0, 100, "");
        step(scene, stripMac, 0xA2, 5, 3, 60, 1, 0, "");
        run(main, scene);

        // The last step (25, 200) traces as 25 percent of 200, which is 50 cold, leaving 150 warm.
        // That gives the frame 0x31, 0, 0, 0, 150, 50.
        byte[] ufoExpected = join(List.of(ProtocolCodec.buildPowerCommand(false, false), ProtocolCodec.buildPowerCommand(true, false),
                withSum(0x31, 255, 128, 0, 0, 0, 0xF0, 0x0F),   // colour
                withSum(0x31, 0, 0, 0, 200, 0, 0x0F, 0x0F),     // warm white
                withSum(0x31, 0, 0, 0, 100, 50, 0x0F, 0x0F),    // warm and cold
                withSum(0x61, 0x25, 50, 0x0F),                  // built-in mode at half speed
                customMode,
                withSum(0x31, 0, 0, 0, 0, 120, 0x0F, 0x0F),     // cold white
                withSum(0x31, 0, 0, 255, 90, 0, 0xFF, 0x0F),    // colour with white
                withSum(0x35, 3, 10, 20, 30, 1, 0x0F),          // white levels
                withSum(0x31, 0, 0, 0, 150, 50, 0x0F, 0x0F))); // a quarter cold of 200
        byte[] stripExpected = join(List.of(new byte[]{(byte) 0xE0, 0x31, 0, (byte) 255, 0, 0, 1, 0, (byte) 150},
                withSum(0x38, 3, 1, 60, 0x0F)));
        // Waits only until enough bytes have arrived; the exact comparisons then also catch any
        // extra or reordered frames.
        idleUntil(() -> commands(ufo).length >= ufoExpected.length && commands(strip).length >= stripExpected.length, 5000);
        assertArrayEquals(ufoExpected, commands(ufo));
        assertArrayEquals(stripExpected, commands(strip));
    }

    @Test
    public void aStepForADeviceThatIsNotOnlineIsSkipped() throws Exception {
        // Both controllers are type 0x04; the second is closed once ready, to stand for a device
        // that has gone offline.
        LedControllerStandIn lamp = lan.device("127.0.0.42", "AABBCC000042", 0x04, 9, 5577);
        LedControllerStandIn gone = lan.device("127.0.0.43", "AABBCC000043", 0x04, 9, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.42", null);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        idleUntil(() -> ready(manager, "AABBCC000042") && ready(manager, "AABBCC000043"), 10000);
        gone.close();
        // The scene is built only after the manager has seen the disconnect, so that step meets a
        // device that is offline at run time.
        idleUntil(() -> !isConnected(manager, "AABBCC000043"), 5000);

        SceneItem scene = scene(manager);
        // All three steps are action 0, power off. The first targets the closed controller and the
        // second a MAC that was never found.
        step(scene, "AABBCC000043", 0x04, 0, 0, 0, 0, 0, "");
        step(scene, "AABBCC000044", 0x04, 0, 0, 0, 0, 0, ""); // never found
        step(scene, "AABBCC000042", 0x04, 0, 0, 0, 0, 0, "");
        run(main, scene);

        // The lamp turning off shows that the last step still ran after the two skipped ones. The
        // next line shows that the offline device's stored state was left untouched.
        idleUntil(() -> !lamp.isOn(), 5000);
        assertTrue(manager.findDeviceInfoByMacAddress("AABBCC000043").isPowerOn()); // kept as it was, not switched off
    }
}
