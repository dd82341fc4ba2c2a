/*
 * Robolectric tests of HBConnectionImpl against a simulated light. The connect helper builds a
 * connection whose callbacks append lifecycle names to events and notified values to received,
 * then starts it toward the light's address. Each test sets how many connection attempts the light
 * refuses. It then polls the main looper with runUntil until the expected events appear, and
 * checks the recorded order, the MTU, the write acknowledgements and the light's link counters.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import static com.welrerio.testing.BleDeviceSide.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.testing.ZgLight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class HBConnectionTest {
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<byte[]> received = new CopyOnWriteArrayList<>();

    private HBConnectionImpl connect(ZgLight light, int attempts, int mtu) {
        HBConnectionImpl connection = new HBConnectionImpl();
        // This is the MTU to request: with 100, the light records 100 while getMtu reports 96.
        connection.setMtu(mtu);
        connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
        connection.setReceiveCallback((uuid, value) -> received.add(value));
        connection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onClose() {
                events.add("close");
            }

            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onConnecting() {
                events.add("connecting");
            }

            @Override
            public void onDisconnected() {
                events.add("disconnected");
            }
        });
        // With attempts 2, one refused attempt still leaves a second that can succeed, while two
        // refusals use up both.
        connection.connect(RuntimeEnvironment.getApplication(), true, attempts,
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice(light.side.address));
        return connection;
    }

    private static byte[] frame(int seq) {
        // The first byte carries seq, so each frame's echo in received can be told apart.
        return new byte[]{(byte) seq, 0x20, 1, 0, 7, 7};
    }

    @Test
    public void aLinkIsRetriedSetUpWithTheMtuAskedAndCarriesOneWriteAtATime() throws Exception {
        ZgLight light = new ZgLight("AA:BB:CC:00:01:90", 0xA2);
        light.side.refuse = 1;
        HBConnectionImpl connection = connect(light, 2, 100);
        runUntil(() -> events.contains("connected"), 5000);
        // With refuse set to 1, one failed round of connecting and disconnected comes before the
        // successful one.
        assertEquals(Arrays.asList("connecting", "disconnected", "connecting", "connected"), events);
        assertEquals(100, light.side.mtu);
        assertEquals(96, connection.getMtu());
        assertTrue(connection.isConnected());

        // Three writes in a row: one on the air at a time, each acknowledged, the light's echo of
        // each notified back.
        List<WriteFuture<Boolean>> writes = Arrays.asList(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, frame(0), true),
                connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, frame(1), true),
                connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, frame(2), true));
        for (WriteFuture<Boolean> write : writes) {
            assertTrue(write.join());
        }
        // The light never saw more than one unacknowledged write, so the three writes went out one
        // after another.
        assertEquals(1, light.side.maxInFlight);
        runUntil(() -> received.size() == 3, 3000);
        // The third echo carries sequence byte 2, which matches frame(2).
        assertArrayEquals(new byte[]{2, 0x20, 1, 0, 7, 7}, received.get(2));

        // A dropped link is made again; after disconnect() it stays down and writes fail at once.
        light.side.dropLink();
        // After dropLink the connection reconnects by itself, which gives a second connected event
        // and a second accepted link.
        runUntil(() -> Collections.frequency(events, "connected") == 2, 5000);
        assertEquals(2, light.side.connections);
        connection.disconnect();
        // After disconnect, a write's future completes with null instead of true.
        assertNull(connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, frame(3), true).join());
    }

    @Test
    public void theLinkClosesWhenItsAttemptsRunOut() throws Exception {
        ZgLight light = new ZgLight("AA:BB:CC:00:01:91", 0xA2);
        light.side.refuse = 2;
        connect(light, 2, 186);
        runUntil(() -> events.contains("close"), 5000);
        // With two refusals and two attempts, both attempts are refused, events end with close,
        // and the light never accepts a link.
        assertEquals(2, Collections.frequency(events, "connecting"));
        assertEquals("close", events.get(events.size() - 1));
        assertEquals(0, light.side.connections);
    }
}
