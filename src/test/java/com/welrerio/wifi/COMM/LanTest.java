/*
 * Runs the app's LAN code against controllers on loopback addresses that listen on ports 48899 and
 * 5577, which are started through device and closed after each test. It covers discovery, the
 * module AT command service, and a TCP command followed by a state query. Static settings of
 * DeviceDiscover and ATCommandService that a test changes are put back, so later tests see the
 * defaults.
 */
package com.welrerio.wifi.COMM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.welrerio.wifi.COMM.Protocol.DeviceProtocol;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.DeviceState;

import devicestandin.LedControllerStandIn;
import welrerio.wifi.library.command.ATCommandService;
import welrerio.wifi.library.model.Module;
import welrerio.wifi.library.result.Result2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LanTest {
    /**
     * Every controller started here, closed in tearDown.
     */
    private final List<LedControllerStandIn> devices = new ArrayList<>();

    private LedControllerStandIn device(String ip, String mac) throws Exception {
        LedControllerStandIn device = new LedControllerStandIn(ip, 48899, 5577, mac, "AK001-ZJ2101", 0x04, 9);
        device.start();
        devices.add(device);
        return device;
    }

    @After
    public void tearDown() {
        devices.forEach(LedControllerStandIn::close);
        // Clears the static broadcast address for the next test.
        DeviceDiscover.broadcastAddress = null;
    }

    @Test
    public void discoveryFindsEachControllerOnceByMac() throws Exception {
        device("127.0.0.2", "AABBCC000002");
        device("127.0.0.3", "AABBCC000003");
        // Only the first controller gets the broadcast, yet both are found, so startDeepScan also
        // reaches other addresses.
        DeviceDiscover.broadcastAddress = "127.0.0.2";
        List<String> found = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        HashMap<String, Module> finished = new HashMap<>();
        DeviceDiscover discover = new DeviceDiscover(0x0100007F); // 127.0.0.1, as WifiInfo gives it
        discover.setListener(new DeviceDiscover.DiscoverListener() {
            @Override
            public void onFoundModule(DeviceDiscover source, Module module) {
                found.add(module.getMacAddress() + "@" + module.getIp());
            }

            @Override
            public void onProgressChanged(DeviceDiscover source, int value) {
                progress.add(value);
            }

            @Override
            public void onScanFinished(DeviceDiscover source, HashMap<String, Module> modules) {
                finished.putAll(modules);
                // A null entry under done marks the end, so finished holds one entry more than the
                // modules found.
                finished.put("done", null);
            }
        });
        discover.startDeepScan();
        long end = System.currentTimeMillis() + 15000;
        while (!finished.containsKey("done") && System.currentTimeMillis() < end) {
            // Runs the main looper so posted listener calls can run while waiting up to 15 s.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        discover.abort();

        // Two modules plus the done marker.
        assertEquals(3, finished.size());
        assertEquals("127.0.0.2", finished.get("AABBCC000002").getIp());
        assertEquals("127.0.0.3", finished.get("AABBCC000003").getIp());
        assertTrue(found.contains("AABBCC000003@127.0.0.3"));
        assertFalse(progress.isEmpty());
    }

    @Test
    public void moduleAtCommandsAreAnsweredFromWhatTheModuleHolds() throws Exception {
        LedControllerStandIn module = device("127.0.0.4", "AABBCC000004");
        assertEquals("AABBCC000004", ATCommandService.getModuleMacId("127.0.0.4").getData().macId);
        assertTrue(ATCommandService.setApInfo("127.0.0.4", "LEDnetKitchen", true, "12345678").getData());
        assertEquals("LEDnetKitchen", ATCommandService.queryApInfo("127.0.0.4", false).getData().ssid);

        // joinRouter takes no address and uses the static apModuleAddress. It points at the
        // controller for this call and is restored in finally even if the call throws.
        ATCommandService.apModuleAddress = "127.0.0.4";
        try {
            assertTrue(ATCommandService.joinRouter("LEDnetKitchen", "HomeWifi", "WPA2PSK", "AES", "secret").getData());
        } finally {
            ATCommandService.apModuleAddress = "10.10.100.254";
        }
        // The router SSID is read back from the controller's WSSSID setting.
        assertEquals("HomeWifi", module.getSetting("WSSSID"));

        assertTrue(ATCommandService.loadFactoryDefaults("127.0.0.4").getData());
        assertEquals("OPEN,NONE", module.getSetting("WAKEY"));
        Result2<?> silent = ATCommandService.getModuleMacId("127.0.0.9");
        assertEquals(ATCommandService.NO_REPLY, silent.getCode());
    }

    @Test
    public void aCommandChangesTheDeviceAndTheStateQueryReadsIt() throws Exception {
        LedControllerStandIn controller = device("127.0.0.5", "AABBCC000005");
        // Given only MAC and IP, which is enough for the protocol calls here.
        BaseDeviceInfo lamp = DeviceFactory.createDevice(0x04, null);
        lamp.setMacAddress("AABBCC000005");
        lamp.setIpAddress("127.0.0.5");

        // Reads the state straight by address within 2500 ms; a fresh controller reports itself
        // on.
        Result2<DeviceState> before = DeviceProtocol.queryDeviceState("127.0.0.5", 2500);
        assertTrue(before.getData().isOpen());
        assertTrue(DeviceProtocol.sendCommand(lamp, ProtocolCodec.buildPowerCommand(false, false)).getData());
        // Success only says the command was sent, so the controller's power is polled for up to 3
        // s.
        long end = System.currentTimeMillis() + 3000;
        while (controller.isOn() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(controller.isOn());
        // Expects 14 reply bytes, equal byte for byte to the controller's own state, then decoded
        // to check power.
        Result2<byte[]> after = DeviceProtocol.sendAndWaitResponse(lamp, ProtocolCodec.buildStateQuery(), 14, 2500);
        assertArrayEquals(controller.getState(), after.getData());
        assertFalse(ProtocolCodec.StateDecoder.decode(after.getData(), false).isOpen());
    }
}
