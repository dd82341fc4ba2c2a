/*
 * Checks how the connection manager connects, tracks and reconnects the controllers it finds on
 * the LAN. Two controllers with firmware 9 and 10 are loaded, and the first sessions use
 * LegacyTransport, because the firmware is learned only from the state reply. Device info, the
 * clock frame and the listener's notifications are checked along the way. After both controllers
 * drop their connections, the reconnected sessions must be EncryptedTransport for firmware 9 and
 * BufferedTransport for firmware 10.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.isConnected;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrerio.wifi.COMM.transport.BufferedTransport;
import com.welrerio.wifi.COMM.transport.EncryptedTransport;
import com.welrerio.wifi.COMM.transport.LegacyTransport;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import devicestandin.LedControllerStandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    @Rule
    public final LanFixture lan = new LanFixture();

    @Test
    public void eachFoundControllerIsConnectedTrackedAndReconnectedByItsFirmware() throws Exception {
        // The third argument is the firmware version: 9 for the first controller and 10 for the
        // second.
        LedControllerStandIn encrypted = lan.device("127.0.0.11", "AABBCC000011", 9, 5577);
        LedControllerStandIn buffered = lan.device("127.0.0.12", "AABBCC000012", 10, 5577);
        List<Object> notified = new ArrayList<>();
        // The listener records every notification type, so the checks below only ask whether a
        // type occurred, not how often.
        ConnectionManager manager = lan.startLoading("127.0.0.11", (source, type) -> notified.add(type));
        idleUntil(() -> isConnected(manager, "AABBCC000011") && isConnected(manager, "AABBCC000012"), 10000);

        // The firmware is not known before the first state reply, so the first session is a legacy one.
        BaseDeviceInfo lamp = manager.findDeviceInfoByMacAddress("AABBCC000012");
        assertTrue(manager.getClient(lamp) instanceof LegacyTransport);
        assertEquals(0x04, lamp.getDeviceType());
        assertEquals(10, lamp.getLedVersionNum());
        assertTrue(lamp.getDeviceState().isOpen());
        // Index 1 is the second frame the controller received on this session.
        assertEquals(0x10, buffered.getReceived().get(1)[0]); // the clock is set on first connect
        assertTrue(notified.contains(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceListChanged));
        assertTrue(notified.contains(ConnectionManager.NotifyChangedType.NotifyChangedType_DeviceStateChanged));

        // Both controllers drop their sessions, which makes the manager reconnect. By then the
        // state reply has given each controller's firmware: 10 leads to BufferedTransport and 9 to
        // EncryptedTransport.
        encrypted.dropConnections();
        buffered.dropConnections();
        idleUntil(() -> manager.getClient(lamp) instanceof BufferedTransport && isConnected(manager, "AABBCC000012")
                && manager.getClient(manager.findDeviceInfoByMacAddress("AABBCC000011")) instanceof EncryptedTransport
                && isConnected(manager, "AABBCC000011"), 5000);
    }
}
