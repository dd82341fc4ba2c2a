/*
 * Robolectric tests of ZGHBDeviceHandler running on a DisBoard with simulated lights. The start
 * helper registers the lights' addresses, subscribes this test to ZGHBDevice status events, starts
 * the board and has each light advertise. The await helper subscribes to an Observable and keeps
 * either its first value or its error, polling the main looper until one arrives.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import static com.welrerio.testing.BleDeviceSide.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.testing.ZgLight;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;

import common.utils.hex.HexUtil;

import io.reactivex.rxjava3.core.Observable;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ZGHBDeviceHandlerTest {
    private final DisBoard board = new DisBoard();
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onDevice(ZGHBDevice device) {
        events.add(device.getMacAddress() + " " + device.isStatus());
    }

    @After
    public void tearDown() {
        board.shutdown(RuntimeEnvironment.getApplication());
    }

    private ZGHBDeviceHandler start(List<ZgLight> lights) {
        List<String> macs = new ArrayList<>();
        lights.forEach(light -> macs.add(light.side.address));
        ZGHBDeviceHandler handler = new ZGHBDeviceHandler(macs, RuntimeEnvironment.getApplication());
        handler.addEvent(this);
        board.addHandler(handler);
        board.start(RuntimeEnvironment.getApplication(), errors::add);
        lights.forEach(ZgLight::advertise);
        // Runs the posted scan results, so the advertisements reach the handler before start
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
        return handler;
    }

    private static <T> Object await(Observable<T> work, long timeoutMs) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // The value and the error go into the same reference, so callers tell them apart by type,
        // as the timeout test does by casting to Throwable.
        work.subscribe(result::set, result::set);
        runUntil(() -> result.get() != null, timeoutMs);
        return result.get();
    }

    private static String payload(Object reply) {
        return new String((byte[]) reply, StandardCharsets.UTF_8);
    }

    @Test
    public void anAdvertisedLightIsLinkedOnDemandAndAnswersRequestsAndWrites() throws Exception {
        ZgLight light = new ZgLight("AA:BB:CC:00:01:92", 0xA2);
        ZGHBDeviceHandler handler = start(Arrays.asList(light));
        assertEquals(Arrays.asList("AA:BB:CC:00:01:92 ONLINE"), events);

        Object state = await(handler.request(light.side.address, (byte) 10, (byte) 10, ProtocolCodec.buildStateQuery()), 5000);
        // The reply wraps the light's current state, hex encoded, in a JSON object under the key
        // payload.
        assertEquals("{\"payload\":\"" + HexUtil.bytesToHex(light.driver.getState()) + "\"}", payload(state));
        assertTrue(events.contains("AA:BB:CC:00:01:92 CONNECTED"));

        // A write goes out without waiting for a reply; the state the light then pushes reaches
        // the subscribers of its type.
        AtomicReference<byte[]> pushed = new AtomicReference<>();
        handler.subscribe(12, (type, data, device) -> pushed.set(data));
        // handler.write emits true without waiting for a reply, and the power-off then shows in
        // the light's state.
        assertEquals(true, await(handler.write(light.side.address, (byte) 11, ProtocolCodec.buildPowerCommand(false, false)), 3000));
        runUntil(() -> pushed.get() != null, 3000);
        assertFalse(light.driver.isOn());

        // A frame longer than one packet goes in several and comes back whole; every frame of the
        // link carries the next sequence number.
        byte[] big = new byte[400];
        Arrays.fill(big, (byte) 0x5A);
        // The 400-byte request comes back whole.
        assertArrayEquals(big, (byte[]) await(handler.request(light.side.address, (byte) 0x20, (byte) 0x20, big), 3000));
        // light.frames holds the state query, the power write and this request, numbered 0, 1 and
        // 2; the last one has 400 at index 2.
        assertEquals(3, light.frames.size());
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(light.frames.get(0)[0], light.frames.get(1)[0], light.frames.get(2)[0]));
        assertEquals(400, light.frames.get(2)[2]);
        assertTrue(errors.isEmpty());
    }

    @Test
    public void requestsTimeOutLinksAreCachedFourAtMostAndUnheardLightsGoOffline() throws Exception {
        List<ZgLight> lights = new ArrayList<>();
        for (int i = 3; i <= 8; i++) {
            // Six lights, with addresses ending 93 to 98, so linking five of them goes past the
            // four links that are kept.
            lights.add(new ZgLight("AA:BB:CC:00:01:9" + i, 0xA2));
        }
        ZGHBDeviceHandler handler = start(lights);

        lights.get(0).silent = true;
        // The silent light never answers, so the request fails with the handler's 5000 ms timeout,
        // which arrives within the 7000 ms await.
        Object unanswered = await(handler.request(lights.get(0).side.address, (byte) 10, (byte) 10, ProtocolCodec.buildStateQuery()), 7000);
        assertEquals("time out after 5000 ms.", ((Throwable) unanswered).getMessage());

        // Links to five lights: the least recently used one is let go, and its sequence starts
        // again on its next link.
        for (int i = 0; i < 5; i++) {
            await(handler.write(lights.get(i).side.address, (byte) 11, ProtocolCodec.buildPowerCommand(true, false)), 5000);
        }
        // Linking lights 0 to 4 in that order makes light 0 the least recently used, so it is the
        // one released.
        runUntil(() -> !lights.get(0).side.isLinked(), 3000);
        assertTrue(lights.get(1).side.isLinked() && lights.get(4).side.isLinked());
        await(handler.write(lights.get(0).side.address, (byte) 11, ProtocolCodec.buildPowerCommand(true, false)), 5000);
        // Light 0's first two frames were the timed-out query and the first power write; its third
        // frame, on the new link, carries sequence 0 again.
        assertEquals(0, lights.get(0).frames.get(2)[0]);

        // Twenty seconds without advertisements: the status check reports the lights it holds no
        // link to as offline, the linked ones as they are.
        events.clear();
        // Advancing the main looper by 21 s lets the status check run after 20 s without
        // advertisements.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        // Light 98 was never linked, so it reports offline; light 93 holds its new link, so it
        // reports connected.
        assertTrue(events.contains("AA:BB:CC:00:01:98 OFFLINE"));
        assertTrue(events.contains("AA:BB:CC:00:01:93 CONNECTED"));
    }
}
