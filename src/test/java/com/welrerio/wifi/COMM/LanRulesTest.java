/*
 * Checks three LAN rules on their own: how incoming bytes are framed into commands, how often a
 * connection to an unreachable controller is retried, and how the periodic query queue paces and
 * trims itself. The framing test feeds bytes straight into a transport's DataListener and collects
 * what its callback reports. The retry test counts LocalConnecting notifications from the
 * connection manager while stepping the main looper's clock. The queue test overrides the sender's
 * send hook to record packages and their times.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.transport.TransportFactory;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.observer.StandardCommandPackage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LanRulesTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void aFrameSplitAcrossReadsIsJoinedTwoInOneReadAreBothTakenAndOneWithABadChecksumDropped() {
        // No controller is started; bytes are handed to the transport directly.
        BaseDeviceInfo lamp = DeviceFactory.createDevice(0x04, null);
        lamp.setLedVersionNum(10);
        // The transport is used both as DataListener, to feed bytes, and as BaseDeviceClient, to
        // set the callback.
        BaseDeviceClient.DataListener transport = (BaseDeviceClient.DataListener) TransportFactory.createTransport("127.0.0.14", lamp);
        List<String> received = new ArrayList<>();
        ((BaseDeviceClient) transport).setCallback(new BaseDeviceClient.ConnectionCallback() {
            public void onDataReceived(BaseDeviceClient target, byte[] data, int sequence) {
                received.add(sequence + ":" + Arrays.toString(data));
            }

            public void onStateChanged(BaseDeviceClient target, DeviceState state) {
            }

            public void onTimeout(BaseDeviceClient target) {
            }

            public void onDisconnected(BaseDeviceClient target) {
            }

            public void onStateRefreshed(BaseDeviceClient target, DeviceState state) {
            }
        });
        // One payload is wrapped with sequences 5 to 8, and the other wrap arguments stay the
        // same.
        byte[] reply = ProtocolCodec.buildTimeQuery(false);
        byte[] bad = StandardCommandPackage.wrapCommand(reply, 1, 5, 2);
        // Changing the last byte makes frame 5 fail its checksum.
        bad[bad.length - 1]++;
        byte[] good = StandardCommandPackage.wrapCommand(reply, 1, 6, 2);
        transport.onBytes(bad, bad.length);
        // Frame 6 arrives split after byte 12, so the first part must be held until the rest
        // comes.
        transport.onBytes(Arrays.copyOf(good, 12), 12);
        transport.onBytes(Arrays.copyOfRange(good, 12, good.length), good.length - 12);
        // Frames 7 and 8 back to back in one buffer, delivered in a single read.
        byte[] two = Arrays.copyOf(StandardCommandPackage.wrapCommand(reply, 1, 7, 2), 2 * good.length);
        System.arraycopy(StandardCommandPackage.wrapCommand(reply, 1, 8, 2), 0, two, good.length, good.length);
        transport.onBytes(two, two.length);
        shadowOf(Looper.getMainLooper()).idle();
        // Expected: 6, 7 and 8 in order with the original payload, and 5 absent.
        assertEquals(List.of("6:" + Arrays.toString(reply), "7:" + Arrays.toString(reply), "8:" + Arrays.toString(reply)), received);
    }

    @Test
    public void aControllerOutOfReachIsRetriedThreeTimesAtOnceThenEvery10sTwentyTimesInAll() throws Exception {
        lan.device("127.0.0.15", "AABBCC000015", 10, 0); // answers discovery, nothing on 5577
        // A one-element array so the lambda can count.
        int[] tries = new int[1];
        ConnectionManager manager = lan.startLoading("127.0.0.15", (source, type) -> {
            BaseDeviceInfo device = ((ConnectionManager) source).findDeviceInfoByMacAddress("AABBCC000015");
            // Each entry into LocalConnecting is one connection attempt.
            if (type == ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged
                    && device.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnecting) {
                tries[0]++;
            }
        });
        // The looper runs without its clock moving, so only attempts due now happen.
        awaitFailed(manager);
        assertEquals(4, tries[0]); // the first connection and three retries at once
        // 9990 ms is just under 10 s, so no retry may fire yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9990));
        assertEquals(4, tries[0]);
        // Each 10 s step adds one attempt, 5+i after step i, until the count stops at 21, one
        // first try and twenty retries. For example, i=16 gives 21, and i=17 to 24 stay at 21.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            awaitFailed(manager);
            assertEquals(Math.min(5 + i, 21), tries[0]);
        }
    }

    /**
     * Runs the main looper, without moving its clock, until the connection attempt in flight has
     * failed and no retry is due now.
     */
    private static void awaitFailed(ConnectionManager manager) throws InterruptedException {
        // Gives up after 5 s of real time without failing; a wrong count then shows in the
        // caller's assertion.
        long end = System.currentTimeMillis() + 5000;
        BaseDeviceInfo device;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            device = manager.findDeviceInfoByMacAddress("AABBCC000015");
            Thread.sleep(5);
        } while ((device == null || device.getConnectionStatusLocal() != BaseDeviceInfo.ConnectionStatusLocal.LocalFailed)
                && System.currentTimeMillis() < end);
    }

    @Test
    public void theQueryQueueSendsTheOldestEvery80msAndEmptiesItselfWhenFour() throws Exception {
        // Synchronized because the sender records from its own timer thread.
        List<CommandPackage> sent = Collections.synchronizedList(new ArrayList<>());
        List<Long> times = Collections.synchronizedList(new ArrayList<>());
        PeriodicQuerySender query = new PeriodicQuerySender() {
            @Override
            public void TimeToSendCommandPackageBase(CommandPackage pkg) {
                sent.add(pkg);
                times.add(System.nanoTime());
            }
        };
        // The timer starts before anything is queued.
        query.StartSendQuery();
        CommandPackage[] packages = new CommandPackage[10];
        for (int i = 0; i < packages.length; i++) {
            packages[i] = new CommandPackage();
        }
        // Each batch is queued right after a send, so it waits whole for the next one.
        query.addCommandPackageToQuery(packages[0]);
        // Package 0 must go first so that the next batch lands just after a send.
        awaitSent(sent, 1);
        for (int i = 1; i <= 4; i++) {
            query.addCommandPackageToQuery(packages[i]);
        }
        // Packages 1 to 4 go one per tick, oldest first.
        awaitSent(sent, 5);
        for (int i = 5; i <= 9; i++) {
            query.addCommandPackageToQuery(packages[i]); // the fifth finds four queued and clears them
        }
        // After the clear only package 9 is left; waiting 200 ms more, about two and a half ticks,
        // shows nothing else follows.
        awaitSent(sent, 6);
        Thread.sleep(200);
        query.stop();
        // Packages 5 to 8 are never sent. The timing check that follows allows 75 ms per gap, 375
        // ms over the five gaps from send 0 to send 5.
        assertEquals(Arrays.asList(packages[0], packages[1], packages[2], packages[3], packages[4], packages[9]), sent);
        // 80 ms apart, measured over the whole run so that a late timer thread is not counted
        assertTrue(times.get(5) - times.get(0) >= TimeUnit.MILLISECONDS.toNanos(5 * 75));
    }

    /**
     * Polls every 1 ms for up to 2 s and returns either way; a short count shows in the later
     * assertion.
     */
    private static void awaitSent(List<CommandPackage> sent, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (sent.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
    }
}
