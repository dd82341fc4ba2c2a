package com.welrerio.wifi.devicehttp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.welrerio.testing.BleDeviceSide;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.ServerEndpoints;
import com.welrerio.wifi.WebService.Models.SOModuleItem;
import com.welrerio.wifi.WebService.NewHttp.ApiManager;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;

import cloudserver.CloudServer;

import io.reactivex.Observable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Starts the cloud server stand-in on 127.0.0.1 and points the app's client at it; await() runs a
 * request as the app does and idles the main looper until its result arrives there.
 */
public abstract class CloudTestBase {
    protected final CloudServer server = new CloudServer();
    private ConnectionManager manager;

    @Before
    public void startServer() throws Exception {
        server.start();
        ServerEndpoints.appBaseUrl = server.getBaseUrl();
        ApiManager.getInstance().clearInstance();
    }

    @After
    public void stopServer() {
        if (manager != null) {
            manager.Close();
        }
        server.stop();
    }

    /**
     * The connection manager made and loading as the app does, off any Wi-Fi, once it knows the
     * signed-in account's devices bound in the cloud.
     */
    protected ConnectionManager loadCloudDevices(String... macAddresses) throws InterruptedException {
        ConnectionManager.createConnectionManager(null);
        manager = ConnectionManager.getCurrent();
        manager.startLoadDevices("");
        idleUntil(() -> Arrays.stream(macAddresses).allMatch(mac -> manager.findDeviceInfoByMacAddress(mac) != null));
        return manager;
    }

    /**
     * Presses a button of the dialog on top, as a user does, and runs what it starts on the main
     * thread.
     */
    protected static void press(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for a dialog with this message.
     */
    protected static void awaitDialog(String message) throws InterruptedException {
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    /**
     * The request's value; a failure is thrown as the RequestErrorException the app's callback gets.
     */
    protected static <T> T await(Observable<T> request) throws InterruptedException {
        AtomicReference<Object> result = new AtomicReference<>();
        request.subscribe(result::set, new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                result.set(e);
            }
        });
        idleUntil(() -> result.get() != null);
        if (result.get() instanceof RequestErrorException) {
            throw (RequestErrorException) result.get();
        }
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        BleDeviceSide.runUntil(done, 15000);
    }

    protected static SOModuleItem module(String macAddress) {
        SOModuleItem module = new SOModuleItem();
        module.macAddress = macAddress;
        module.moduleID = "AK001-ZJ2101";
        module.deviceType = 0x04;
        module.ledVersionNum = 9;
        module.firmwareVer = "33_09";
        module.deviceName = "Lamp";
        return module;
    }

    /**
     * Binds the device to the signed-in account, its module having reached the cloud.
     */
    protected void bindDevice(String macAddress) throws Exception {
        bindDevice(module(macAddress));
    }

    /**
     * Binds the module's device to the signed-in account, the module having reached the cloud.
     */
    protected void bindDevice(SOModuleItem module) throws Exception {
        server.setDeviceOnline(module.macAddress, true);
        if (!await(ServerApi.bindModule(module, null, "SetUp"))) {
            throw new AssertionError("not bound");
        }
    }

    /**
     * Registers the account and signs in as the app does; the token is kept.
     */
    protected void signUp(String user, String password) throws Exception {
        await(ServerApi.register(user, password, "US"));
        RequestErrorException failure = logIn(user, password);
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Signs in through App.login, as the login screen does: null on success, else the failure
     * its listener got.
     */
    protected static RequestErrorException logIn(String user, String password) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        App.getInstance().login(user, password, new App.LoginListener() {
            @Override
            public void onFailure(RequestErrorException e) {
                result.set(e);
            }

            @Override
            public void onSuccess() {
                result.set("ok");
            }
        });
        idleUntil(() -> result.get() != null);
        return result.get() instanceof RequestErrorException ? (RequestErrorException) result.get() : null;
    }
}
