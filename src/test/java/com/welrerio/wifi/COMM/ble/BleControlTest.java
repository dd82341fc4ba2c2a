/*
 * Connects a BLE module through the whitelist scan and BleDeviceManager, then checks the state
 * query, a power command, and how requests fail. The connect helper registers a scan listener that
 * passes each found device to BleDeviceManager.connect, whose callbacks record events in order,
 * then waits until the stored record goes BleOnline. request routes both callbacks of
 * sendWithCallbacks into one AtomicReference, so a test tells a reply from a failure by its class.
 * setUp and tearDown bracket each test so the scan singleton and the connections don't carry over.
 */
package com.welrerio.wifi.COMM.ble;

import static com.welrerio.testing.BleDeviceSide.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.welrerio.testing.BleDeviceSide;
import com.welrerio.testing.BleModule;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.COMM.ble.discover.BleScanController;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Model.BleWifiInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BleControlTest {
    /**
     * A thread-safe list, so events added from the connection callbacks can be read by the test
     * thread while it polls.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        BleDeviceSide.forgetEarlierApps();
    }

    @After
    public void tearDown() {
        // The scan controller is a singleton and BleDeviceManager is static, so both are torn down
        // here to keep one test's listener and links from reaching the next.
        BleScanController.getInstance().destroy();
        BleDeviceManager.disconnectAll();
    }

    /**
     * A stored controller found by the whitelist scan, connected as the connection manager does.
     */
    private BaseDeviceInfo connect(BleModule module) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // The record is built the way a stored type-0x04 controller is, given the module's MAC and
        // marked BleConnecting. The scan callback then connects against it.
        BaseDeviceInfo info = DeviceFactory.createDevice(0x04, null);
        info.setMacAddress(module.mac);
        info.setConnectionStatusBle(BaseDeviceInfo.ConnectionStatusBle.BleConnecting);
        BleScanController scan = BleScanController.getInstance();
        scan.setListener(device -> BleDeviceManager.connect(new BleWifiInfo(device), info, new BleDeviceManager.ConnectCallback2() {
            @Override
            public void onStateChanged(DeviceState deviceState) {
                events.add("state");
            }

            @Override
            public void onConnected() {
                events.add("connected");
            }

            @Override
            public void onFailed() {
                events.add("failed");
            }
        }));
        // Only the module's MAC is whitelisted, so the listener fires for this module alone. The 8
        // is passed where the scan test passes 1 for a one-second scan.
        scan.startScan(8, Collections.singletonList(module.mac));
        // The module advertises only after the scan has started, so the scan sees the
        // advertisement.
        module.advertise();
        runUntil(() -> info.getConnectionStatusBle() == BaseDeviceInfo.ConnectionStatusBle.BleOnline, 5000);
        return info;
    }

    private static AtomicReference<Object> request(String mac, byte[] command) {
        AtomicReference<Object> reply = new AtomicReference<>();
        BleDeviceManager.sendWithCallbacks(mac, command, reply::set, reply::set);
        return reply;
    }

    @Test
    public void aFoundControllerIsConnectedQueriedAndControlledOverBle() throws Exception {
        BleModule module = new BleModule("AA:BB:CC:00:01:96", "AABBCC000196", 2, 0x04, 2);
        BaseDeviceInfo info = connect(module);
        // Connected, then its state read by the query (op 10).
        assertEquals("connected", events.get(0));
        assertTrue(info.getDeviceState().isOpen());
        // The connect path sent exactly one op, the query, before the test's own commands.
        assertEquals(Collections.singletonList(10), module.ops);

        // A command goes out on op 11; the state the controller then pushes on channel 12 arrives.
        BleDeviceManager.sendData(module.mac, ProtocolCodec.buildPowerCommand(false, false));
        // The power-off command is not answered directly. The test waits for the pushed state to
        // turn the record's isOpen false within 3 s.
        runUntil(() -> !info.getDeviceState().isOpen(), 3000);
        assertFalse(module.driver.isOn());

        AtomicReference<Object> reply = request(module.mac, ProtocolCodec.buildStateQuery());
        runUntil(() -> reply.get() != null, 3000);
        // A successful sendWithCallbacks hands over the reply bytes, here equal to the driver's
        // full state.
        assertArrayEquals(module.driver.getState(), (byte[]) reply.get());
        byte[] sync = new byte[1];
        // sendRequest returns the reply directly, so it runs on its own thread while runUntil
        // keeps the test thread polling. The one-element array lets the lambda store byte 1 of the
        // reply.
        new Thread(() -> sync[0] = BleDeviceManager.sendRequest(module.mac, ProtocolCodec.buildStateQuery())[1]).start();
        runUntil(() -> sync[0] == 0x04, 3000);
    }

    @Test
    public void aRequestFailsOnTimeoutAndWhenTheLinkDrops() throws Exception {
        BleModule module = new BleModule("AA:BB:CC:00:01:97", "AABBCC000197", 2, 0x04, 2);
        BaseDeviceInfo info = connect(module);

        // With the module silent, the request gets no reply and fails with a TimeoutException
        // within the 7 s allowed.
        module.silent = true;
        AtomicReference<Object> unanswered = request(module.mac, ProtocolCodec.buildStateQuery());
        runUntil(() -> unanswered.get() != null, 7000);
        assertEquals(TimeoutException.class, unanswered.get().getClass());

        AtomicReference<Object> cut = request(module.mac, ProtocolCodec.buildStateQuery());
        // The request is sent before the link drops. It then fails with an IOException, and the
        // record turns BleOffline with a "failed" event.
        module.side.dropLink();
        runUntil(() -> cut.get() != null, 3000);
        assertEquals(IOException.class, cut.get().getClass());
        assertEquals(BaseDeviceInfo.ConnectionStatusBle.BleOffline, info.getConnectionStatusBle());
        assertTrue(events.contains("failed"));
    }
}
