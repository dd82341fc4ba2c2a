/*
 * Runs SetupConnectToWiFiManager as the setup screens do, moving a module onto the router HomeWifi
 * over the LanFixture network, with a CloudServer in the first test. Each test joins the module's
 * access point and starts the manager through startSetup. It then moves the phone to another
 * network and waits for the listener to record a FinishedType. Statics that a test changes are
 * captured when the instance is built and restored in tearDown, and ApiManager is cleared, so the
 * next test starts from the defaults.
 */
package com.welrerio.wifi.COMM;

import static com.welrerio.wifi.COMM.LanFixture.idleUntil;
import static com.welrerio.wifi.COMM.LanFixture.joinWifi;
import static org.junit.Assert.assertEquals;

import android.net.wifi.ScanResult;

import com.welrerio.wifi.COMM.SetupConnectToWiFiManager.FinishedType;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.ServerEndpoints;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.ApiManager;
import com.welrerio.wifi.devicehttp.ServerApi;

import cloudserver.CloudServer;
import welrerio.wifi.library.command.ATCommandService;

import io.reactivex.Observable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApSetupTest {
    @Rule
    public final LanFixture lan = new LanFixture();
    /**
     * Only the first test starts it, but tearDown stops it after every test.
     */
    private final CloudServer server = new CloudServer();
    /**
     * Read when the instance is built, before a test changes the static, so tearDown can put the
     * value back.
     */
    private final String apModuleAddress = ATCommandService.apModuleAddress;
    private final String appBaseUrl = ServerEndpoints.appBaseUrl;
    /**
     * Filled by the listener in startSetup; the tests read the first entry of each once the
     * manager reports an end.
     */
    private final List<FinishedType> finished = new ArrayList<>();
    private final List<String> addresses = new ArrayList<>();

    @After
    public void tearDown() {
        server.stop();
        ATCommandService.apModuleAddress = apModuleAddress;
        ServerEndpoints.appBaseUrl = appBaseUrl;
        // Dropped so that the next use builds it again; the first test does the same right after
        // pointing appBaseUrl at the server.
        ApiManager.getInstance().clearInstance();
    }

    /**
     * The manager as ActivitySetupRouterCheck starts it, for the router HomeWifi.
     */
    private SetupConnectToWiFiManager startSetup(String moduleAp, String mac, String macId, String firmwareVer) {
        ScanResult router = new ScanResult();
        router.SSID = "HomeWifi";
        router.capabilities = "[WPA2-PSK-CCMP][ESS]";
        BaseDeviceInfo device = DeviceFactory.createDevice(0x04, null);
        device.setMacAddress(mac);
        device.setModuleId("AK001-ZJ2101");
        SetupConnectToWiFiManager setup = new SetupConnectToWiFiManager(new WifiInfo(router), moduleAp, device, "secret", macId, firmwareVer, false);
        // The listener records each finish and each found address. onAddress also turns remote
        // access on for the module at that address, before the test reads the bound devices.
        setup.setListener(new SetupConnectToWiFiManager.StatusListener() {
            public void onReady() {
            }

            public void onProgress(SetupConnectToWiFiManager manager, float progress) {
            }

            public void onFinished(SetupConnectToWiFiManager manager, FinishedType finishedType) {
                finished.add(finishedType);
            }

            public void onAddress(SetupConnectToWiFiManager manager, String address) {
                addresses.add(address);
                ATCommandService.enableRemoteAndRestart(address, "AK001-ZJ2101", ""); // as the screen turns remote access on
            }
        });
        setup.start();
        return setup;
    }

    private static <T> T await(Observable<T> request) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        // Both the item and the error go into the same slot, so either ends the wait. An error
        // comes back in place of the value, and a caller that uses it as T gets a
        // ClassCastException.
        request.subscribe(result::set, result::set);
        idleUntil(() -> result.get() != null, 10000);
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    @Test
    public void aModuleSentToTheRouterIsFoundThereAndBoundToTheAccount() throws Exception {
        server.start();
        lan.device("127.0.0.16", "AABBCC000016", 9, 5577).setCloud(server);
        ServerEndpoints.appBaseUrl = server.getBaseUrl();
        ApiManager.getInstance().clearInstance();
        await(ServerApi.register("ann@example.com", "pw", "US"));
        await(ServerApi.login("ann@example.com", "pw", "client"));

        // On the module's access point, as AddDeviceActivity and ActivitySetupConnectRouter do.
        joinWifi("LEDnet000016", "127.0.0.1");
        // AT commands now go to the module's address; getModuleMacId supplies the id and firmware
        // version that startSetup hands to the manager.
        ATCommandService.apModuleAddress = "127.0.0.16";
        ATCommandService.ApiModuleInfo info = ATCommandService.getModuleMacId("127.0.0.16").getData();
        ATCommandService.joinRouter("LEDnet000016", "HomeWifi", "WPA2PSK", "AES", "secret");
        // Discovery is pointed at the same address, so the manager can find the module once it has
        // moved to the router.
        DeviceDiscover.broadcastAddress = "127.0.0.16";
        startSetup("LEDnet000016", "AABBCC000016", info.macId, info.firmwareVer);
        joinWifi("HomeWifi", "127.0.0.1"); // the module restarts, the phone falls back to the router

        idleUntil(() -> !finished.isEmpty(), 15000);
        assertEquals(FinishedType.FinishedType_Success, finished.get(0));
        assertEquals("127.0.0.16", addresses.get(0));
        List<SOModuleItem> bound = await(ServerApi.getBindDevicesAndState());
        assertEquals("AABBCC000016", bound.get(0).macAddress);
    }

    @Test
    public void aPhoneThatNeverReachesTheRouterFailsWhenTheRouterStageTimesOut() throws Exception {
        joinWifi("LEDnet000017", "127.0.0.1");
        // An empty id and firmware version are passed and no server is started, as the run is
        // expected to stop at the router stage.
        startSetup("LEDnet000017", "AABBCC000017", "", "");
        joinWifi("OtherWifi", "127.0.0.1"); // the phone leaves the module's access point, but not for the router

        // Because the phone joined OtherWifi rather than HomeWifi, the router stage waits until
        // its timeout, which has to fall within the limit given here.
        idleUntil(() -> !finished.isEmpty(), 15000);
        assertEquals(FinishedType.FinishedType_NetworkToRouterFailed, finished.get(0));
    }
}
