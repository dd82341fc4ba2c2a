/*
 * Keeps one MQTT connection alive for the signed-in user and fans its events out to registered
 * listeners on the main thread. connect fetches login info from ServerApi. On success,
 * onLoginInfoChanged caches the info per user and builds a client when none exists. On failure,
 * onConnectFailed may fall back to cached info and schedules message 5 for a later retry. The
 * client reports back through this class's ConnectionListener methods, and each one hops to the
 * main thread before notifying listeners. A change of signed-in user, signalled through update,
 * tears everything down and starts again for the new user.
 */
package com.welrerio.wifi.COMM.mqtt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.MutableLiveData;

import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.connection.ConnectionListener;
import com.welrerio.wifi.connection.client.MqttClientBuilder;
import com.welrerio.wifi.connection.client.ObservableMqttClient;
import com.welrerio.wifi.mqtt.topic.PublishTopic;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.mqtt.execption.MqttConnectException;

import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;

import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Tracer;

public class MqttClientProxy implements ConnectionListener, Observer {
    /**
     * Publishes the current login info, or null after the user changes; observers see only real
     * changes because onLoginInfoChanged skips equal values.
     */
    public final MutableLiveData<Object> loginInfoData = new MutableLiveData<>();
    private MQTTLoginInfo loginInfo;
    /**
     * Read from several threads; isConnected and destroyClient copy it to a local first, so the
     * null check and the call use the same instance.
     */
    private volatile ObservableMqttClient client;
    /**
     * The in-flight login-info request; clearSubscription sets it to null on completion, and
     * reconnectIfNeeded treats a non-null value as a request already running.
     */
    private Disposable subscription;
    /**
     * User id the current connection belongs to, compared with the stored login response by
     * checkUserChanged.
     */
    private String userId;
    /**
     * A set, so adding the same listener twice has no effect and addListener returns false the
     * second time.
     */
    private Set<ConnectionListener> listeners = new HashSet<>();
    /**
     * Number of failed login-info fetches in a row; reset to 0 on success and used to lengthen the
     * retry delay.
     */
    private int retryCount = 0;
    /**
     * Message 5 is the delayed retry scheduled by onConnectFailed; when it fires, it reconnects
     * only if someone is still logged in and the client is not connected.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 5 && AppSettings.getInstance().getLoginResponse() != null) {
                if (!MqttClientProxy.this.isConnected()) {
                    MqttClientProxy.this.connect();
                }
            }
        }
    };

    /**
     * Starts connecting at once only when a login response is already stored; otherwise the first
     * connect comes from update or reconnectIfNeeded.
     */
    public MqttClientProxy() {
        LoginResponse response = AppSettings.getInstance().getLoginResponse();
        if (response != null) {
            this.userId = response.userUniID;
            connect();
        }
    }

    /**
     * The notify methods are reached only through runOnMainThread from the listener callbacks
     * below, so listeners are always called on the main thread.
     */
    private void notifyConnected() {
        for (ConnectionListener listener : this.listeners) {
            listener.onConnected();
        }
    }

    private void notifyConnecting() {
        for (ConnectionListener listener : this.listeners) {
            listener.onConnecting();
        }
    }

    private void notifyDisconnect() {
        for (ConnectionListener listener : this.listeners) {
            listener.onDisconnect();
        }
    }

    private void notifyReceive(String topic, String payload) {
        for (ConnectionListener listener : this.listeners) {
            listener.onReceive(topic, payload);
        }
    }

    private void notifyFirstConnected() {
        for (ConnectionListener listener : this.listeners) {
            listener.onFirstConnected();
        }
    }

    private void notifyFailure(Throwable throwable) {
        for (ConnectionListener listener : this.listeners) {
            listener.onFailure(throwable);
        }
    }

    private void notifySubscribe() {
        for (ConnectionListener listener : this.listeners) {
            listener.onSubscribe();
        }
    }

    private void notifyUnSubscribe() {
        for (ConnectionListener listener : this.listeners) {
            listener.onUnSubscribe();
        }
    }

    /** Requests the MQTT login info again, replacing any pending request. */
    private synchronized void connect() {
        // Cancels any scheduled retry, so this call and the retry do not both fetch the login
        // info.
        this.handler.removeMessages(5);
        // Disposes a request still running, so its result cannot arrive after the new request's
        // result.
        Disposable pending = this.subscription;
        if (pending != null && !pending.isDisposed()) {
            this.subscription.dispose();
            this.subscription = null;
        }
        // Only completion clears the field; success passes the info to onLoginInfoChanged, and an
        // error goes to onConnectFailed.
        this.subscription = ServerApi.getMqttLoginInfo().doOnComplete(() -> MqttClientProxy.this.clearSubscription()).subscribe(info -> MqttClientProxy.this.onLoginInfoChanged(info), e -> MqttClientProxy.this.onConnectFailed(e));
    }

    private void runOnMainThread(Runnable runnable) {
        // Runs inline when already on the main looper, so events raised there are delivered
        // synchronously; events from other threads are queued behind earlier posts.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }
    }

    private void ensureClient() {
        // Builds a client only when none exists; after destroyClient, the next call creates one
        // from the current loginInfo.
        if (this.client != null) {
            Log.i("MQTTClientProxy", "Not need create new mqtt client");
        } else {
            createClient();
        }
    }

    private void checkUserChanged() {
        String currentUserId;
        LoginResponse response = AppSettings.getInstance().getLoginResponse();
        if (response == null) {
            currentUserId = null;
        } else {
            currentUserId = response.userUniID;
        }
        // TextUtils.equals treats two nulls as equal, so repeated sign-out notifications do
        // nothing after the first.
        if (!TextUtils.equals(currentUserId, this.userId)) {
            // Disconnects the old user's client and cancels requests and retries before anything
            // starts for the new user.
            destroy();
            this.loginInfo = null;
            // Sign-out reports this from an io thread (AccountManageActivity.logoutUser).
            runOnMainThread(() -> this.loginInfoData.setValue(null));
            this.userId = currentUserId;
            // A null or empty id means signed out, and the proxy stays idle until the next user
            // change.
            if (!TextUtils.isEmpty(currentUserId)) {
                Log.i("MQTTClientProxy", "mqtt user change: " + currentUserId);
                connect();
            }
        }
    }

    private synchronized void createClient() {
        try {
            // The server string is split on ':' into host and port, so host:8883 gives port 8883.
            // A value with no port or a non-numeric port throws and lands in the catch.
            String[] split = this.loginInfo.getMqttServer().split(":");
            // Each client gets a fresh random client id.
            this.client = new MqttClientBuilder.Builder()
                    .clientId(UUID.randomUUID().toString())
                    .userName(this.loginInfo.getMqttName())
                    .password(this.loginInfo.getMqttPassowrd())
                    .retries(-1)
                    .ssl(this.loginInfo.isUseSSL())
                    .host(split[0])
                    .port(Integer.valueOf(split[1]))
                    .buildPahoClient();

            // Registers this proxy as the client's listener before connecting, so connection
            // events reach the callbacks below.
            this.client.init(10, 1, this);
            this.client.connect();
        } catch (Exception exception) {
            exception.printStackTrace();
            // A failed build leaves no half-made client, so ensureClient builds again after the
            // next successful fetch.
            destroyClient();
        }
    }

    private void destroyClient() {
        ObservableMqttClient current = this.client;
        if (current != null) {
            current.disconnect();
            this.client = null;
        }
    }

    private void clearSubscription() {
        this.subscription = null;
    }

    private void onLoginInfoChanged(MQTTLoginInfo info) {
        // A successful fetch restarts the retry delay at 5 seconds.
        this.retryCount = 0;
        LoginResponse response = AppSettings.getInstance().getLoginResponse();
        if (response != null) {
            // Saved under the user id so that onConnectFailed can reuse it when a later fetch
            // fails.
            AppSettings.getInstance().saveMqttLoginInfo(response.userUniID, info);
        }
        // Equality covers every field of MQTTLoginInfo, so observers are notified only when a
        // value actually differs.
        if (!Objects.equals(this.loginInfo, info)) {
            this.loginInfo = info;
            this.loginInfoData.setValue(info);
        }
        ensureClient();
    }

    /** Falls back to the cached login info and schedules a retry with growing delay. */
    private void onConnectFailed(Throwable throwable) {
        // Cached info is used only when nothing is loaded yet and no connection is up; otherwise
        // the current state is left alone.
        if (this.loginInfo == null && !isConnected()) {
            LoginResponse response = AppSettings.getInstance().getLoginResponse();
            if (response != null) {
                MQTTLoginInfo cached = AppSettings.getInstance().loadMqttLoginInfo(response.userUniID);
                if (cached != null) {
                    this.loginInfo = cached;
                    this.loginInfoData.setValue(cached);
                    ensureClient();
                }
            }
        }
        // The delay grows linearly until a success resets the count: the first failure waits 5000
        // ms, the second 10000 ms and the third 15000 ms.
        int count = this.retryCount + 1;
        this.retryCount = count;
        this.handler.sendEmptyMessageDelayed(5, count * 5000);
    }

    /**
     * Returns false without sending when no client exists; exceptions from the client propagate to
     * the caller.
     */
    public boolean publish(PublishTopic topic, String message, Callback<Void> callback) throws Exception {
        if (this.client == null) {
            return false;
        }
        this.client.publish(topic, message, callback);
        return true;
    }

    public boolean removeListener(ConnectionListener listener) {
        return this.listeners.remove(listener);
    }

    public boolean unsubscribe(Tracer tracer) {
        // False when there is no client; otherwise the client's own answer is returned.
        return this.client != null && this.client.removeTracer(tracer);
    }

    /**
     * Like the other client pass-throughs, returns false and does nothing when no client exists.
     */
    public boolean subscribeTopics(Topic[] topics) {
        if (this.client == null) {
            return false;
        }
        this.client.subscribe(topics);
        return true;
    }

    public boolean unsubscribeTopics(String[] topics) {
        if (this.client == null) {
            return false;
        }
        this.client.unsubscribe(topics);
        return true;
    }

    public boolean addListener(ConnectionListener listener) {
        return this.listeners.add(listener);
    }

    public boolean subscribe(Tracer tracer) {
        if (this.client == null) {
            return false;
        }
        this.client.addTracer(tracer);
        return true;
    }

    public List<Topic> getSubscriptions() {
        if (this.client == null) {
            // Empty list when no client exists.
            return Collections.emptyList();
        }
        return this.client.getSubscriptions();
    }

    public synchronized void reconnectIfNeeded() {
        // Does nothing while a login-info request is recorded or when remote login is off.
        if (this.subscription != null || !AppSettings.getInstance().isRemoteLogin()) {
            return;
        }
        connect();
    }

    public void destroy() {
        Log.i("MQTTClientProxy", "destroy: ");
        Disposable pending = this.subscription;
        if (pending != null && !pending.isDisposed()) {
            this.subscription.dispose();
            this.subscription = null;
        }
        destroyClient();
        // Clears every queued message and runnable, which drops the pending retry and any listener
        // notifications not yet delivered.
        this.handler.removeCallbacksAndMessages(null);
    }

    public MQTTLoginInfo getLoginInfo() {
        return this.loginInfo;
    }

    public boolean isConnected() {
        ObservableMqttClient current = this.client;
        return current != null && current.isConnected();
    }

    @Override
    public void update(Observable observable, Object obj) {
        // Compared by identity with the enum constant; other change types are ignored.
        if (obj == ConnectionManager.NotifyChangedType.NotifyChangedType_RemoteLoginStatusChanged) {
            checkUserChanged();
        }
    }

    @Override
    public void onConnected() {
        runOnMainThread(() -> MqttClientProxy.this.notifyConnected());
    }

    @Override
    public void onConnecting() {
        runOnMainThread(() -> MqttClientProxy.this.notifyConnecting());
    }

    @Override
    public void onDisconnect() {
        runOnMainThread(() -> MqttClientProxy.this.notifyDisconnect());
    }

    @Override
    public void onFailure(Throwable throwable) {
        // A connect error drops the client, so the next successful login-info fetch builds a new
        // one instead of reusing it.
        if (throwable instanceof MqttConnectException) {
            destroyClient();
        }
        runOnMainThread(() -> MqttClientProxy.this.notifyFailure(throwable));
    }

    @Override
    public void onFirstConnected() {
        runOnMainThread(() -> MqttClientProxy.this.notifyFirstConnected());
    }

    @Override
    public void onReceive(String topic, String payload) {
        runOnMainThread(() -> MqttClientProxy.this.notifyReceive(topic, payload));
    }

    @Override
    public void onSubscribe() {
        runOnMainThread(() -> MqttClientProxy.this.notifySubscribe());
    }

    @Override
    public void onUnSubscribe() {
        runOnMainThread(() -> MqttClientProxy.this.notifyUnSubscribe());
    }
}
