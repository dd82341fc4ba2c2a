/*
 * Follows a command from ConnectionManager to a LanFixture controller. The manager connects, a
 * refresh moves the client to BufferedTransport, and a power command changes the controller. Two
 * SyncSender channels on the one client then each get their own reply, and an unanswered command
 * ends at its timeout.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.transport.BufferedTransport;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void aCommandReachesTheControllerAndABlockingChannelGetsItsOwnReplyOrTimesOut() throws Exception {
        LedControllerStandIn controller = lan.device("127.0.0.13", "AABBCC000013", 10, 5577);
        ConnectionManager manager = lan.startLoading("127.0.0.13", null);
        idleUntil(() -> isConnected(manager, "AABBCC000013"), 10000);
        // Pulled to refresh, as MainFragment does: the firmware saved on first connect now picks the framed transport.
        manager.startLoadDevices("HomeWifi");
        idleUntil(() -> isConnected(manager, "AABBCC000013")
                && manager.getClient(manager.findDeviceInfoByMacAddress("AABBCC000013")) instanceof BufferedTransport, 5000);
        BaseDeviceInfo lamp = manager.findDeviceInfoByMacAddress("AABBCC000013");

        // Power goes off first, so the state read later has to decode as not open.
        manager.sendDataByMacAddress("AABBCC000013", ProtocolCodec.buildPowerCommand(false, false));
        idleUntil(() -> !controller.isOn(), 3000);

        // Two requests at once on the shared dispatcher: each channel takes the reply carrying its own sequence.
        SyncSender stateChannel = CommandChannelFactory.createChannel(manager.getClient(lamp));
        // Both channels are built on the same client; only the first is checked for readiness
        // before use.
        SyncSender clockChannel = CommandChannelFactory.createChannel(manager.getClient(lamp));
        assertTrue(stateChannel.checkReady(5577, 5000));
        ExecutorService io = Executors.newCachedThreadPool();
        // The cached pool gives each blocking wait its own thread, so the two requests are in
        // flight together.
        Future<byte[]> state = io.submit(() -> stateChannel.sendAndReceive(ProtocolCodec.buildStateQuery(), 5000, 14));
        Future<byte[]> clock = io.submit(() -> clockChannel.sendAndReceive(ProtocolCodec.buildTimeQuery(false), 5000, 12));
        idleUntil(() -> state.isDone() && clock.isDone(), 6000);
        // The state future has to hold exactly the controller's state bytes, which shows the two
        // replies were not swapped.
        assertArrayEquals(controller.getState(), state.get());
        assertFalse(ProtocolCodec.StateDecoder.decode(state.get(), false).isOpen());
        assertEquals(0x11, clock.get()[0]);

        // A command the controller does not answer: the wait ends at its timeout.
        Future<byte[]> unanswered = io.submit(() -> stateChannel.sendAndReceive(ProtocolCodec.buildPowerCommand(true, false), 300, 0));
        idleUntil(unanswered::isDone, 3000);
        assertThrows(ExecutionException.class, unanswered::get);
        assertTrue(controller.isOn());
        io.shutdown();
    }
}
