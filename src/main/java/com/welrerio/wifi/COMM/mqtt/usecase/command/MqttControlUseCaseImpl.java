/*
 * Sends commands and receives device messages over one MQTT client. It subscribes to the topic of
 * its current subscription and publishes command batches to that subscription's publish topic.
 * Incoming device.response messages go to a single-thread executor and are matched against pending
 * response callbacks; device.status messages go straight to the state listener. A main-looper
 * handler runs response timeouts and subscribe retries. Connection events from the client drive
 * clientState, the cached subscription list and the connect callbacks.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.mqtt.MqttClientProxy;
import com.welrerio.wifi.COMM.mqtt.MqttPushProtocol;
import com.welrerio.wifi.COMM.mqtt.MqttReceiveProtocol;
import com.welrerio.wifi.connection.ConnectionListener;
import com.welrerio.wifi.mqtt.topic.PublishTopic;
import com.welrerio.wifi.observer.ResultCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;
import org.json.JSONObject;

/**
 * Registered as a connection listener on its client, so every callback below comes from that
 * client.
 */
public class MqttControlUseCaseImpl implements MqttControlUseCase, ConnectionListener {
    private MqttSubscription subscription;
    /**
     * Synchronized list shared by the sending path, the executor and the timeout handler.
     */
    private List<PendingCallback> pendingCallbacks = Collections.synchronizedList(new ArrayList<>());
    /**
     * One thread, so responses are handled in the order they arrive.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    private MqttPushProtocol<MqttCommand> pushProtocol;
    private PublishTopic publisher;
    /**
     * Each one gets the current subscription once the topic is found to be subscribed.
     */
    private Set<ResultCallback<MqttSubscription>> connectionCallbacks = new HashSet<>();
    private MqttClientState clientState = MqttClientState.DisConnect;
    /**
     * Cached copy of the client's subscriptions, refreshed by isSubscribed and cleared on
     * disconnect.
     */
    private List<Topic> subscriptions = new ArrayList<>();

    /**
     * Set once by destroy; afterwards client state is no longer reported.
     */
    private boolean destroyed = false;
    private DeviceStateListener stateListener;
    private ClientStateListener clientStateListener;

    private MqttClientProxy client;

    /**
     * Attaches the listener and frame tracer; destroy detaches both.
     */
    public MqttControlUseCaseImpl(MqttClientProxy client) {
        this.client = client;
        client.addListener(this);
        client.subscribe(tracer);
    }

    /**
     * Needs a non-null subscription. A pending delayed retry is cancelled first so the topic is
     * not subscribed twice.
     */
    private void resubscribeIfNeeded() {
        if(!isSubscribed()){
            handler.removeMessages(-10);
            client.subscribeTopics(new Topic[]{
                    new Topic(subscription.getSubscribeTopic(), QoS.AT_LEAST_ONCE)
            });
        }
    }

    /**
     * Message -5 is a response timeout and -10 is a subscribe retry; both run on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // remove returns true only for the first of timeout or response to take the entry, so
            // the other path finds nothing left to finish.
            if (msg.what == -5) {
                Object obj = msg.obj;
                if (obj instanceof ResponseCallback) {
                    PendingCallback pending = (PendingCallback) obj;
                    if (pendingCallbacks.remove(pending)) {
                        pending.onTimeOut();
                    }
                    return;
                }
            } else if (msg.what == -10){
                //重新订阅
                if(subscription == null){
                    return;
                }
                // Retries use at-least-once QoS, the same as the direct subscribe.
                client.subscribeTopics(new Topic[]{
                        new Topic(subscription.getSubscribeTopic(), QoS.AT_LEAST_ONCE)
                });
            }
        }
    };

    /**
     * A timeout of 0 or less starts no timer, so the callback stays pending until a response
     * passes its filter. Example: sendCommands passes -1.
     */
    public boolean sendWithTimeout(List<MqttCommand> commands, long timeout, ResponseCallback callback) {
        PendingCallback pending = new PendingCallback(callback);
        // Added before publishing so that a reply arriving at once can still find it.
        pendingCallbacks.add(pending);
        try {
            boolean result = pushCommands(commands);
            if (result) {
                if (timeout > 0) {
                    Message timeoutMsg = Message.obtain(handler, -5);
                    timeoutMsg.obj = pending;
                    handler.sendMessageDelayed(timeoutMsg, timeout);
                }
            } else {
                // A failed publish never gets a response, so its callback is dropped at once and
                // never called.
                pendingCallbacks.remove(pending);
            }
            return result;
        } catch (Exception e) {
            // The entry is removed and the exception passed on to the caller.
            pendingCallbacks.remove(pending);
            throw e;
        }
    }

    private MqttPushProtocol<MqttCommand> getPushProtocol(List<MqttCommand> commands) {
        String currentUserName = subscription == null ? null : subscription.getUserName();
        // Reused only while its user id equals the current user name. Otherwise it is rebuilt,
        // which needs a non-null subscription.
        if (pushProtocol != null && Objects.equals(pushProtocol.getUserId(), currentUserName)) {
            pushProtocol.setBody(commands);
        } else {
            pushProtocol = MqttPushProtocol.getCommandProtocol(subscription.getUserName(), commands);
        }
        return pushProtocol;
    }

    private PublishTopic getPublisher() {
        String pubTopic = subscription == null ? null : subscription.getPublishTopic();
        // Rebuilt whenever its topic differs from the current publish topic. Commands publish at
        // most once, unlike the at-least-once subscription.
        if (publisher == null || !Objects.equals(publisher.getTopic(), pubTopic)) {
            publisher = new PublishTopic(subscription.getPublishTopic(), QoS.AT_MOST_ONCE);
        }
        return publisher;
    }

    @Override
    public void setStateListener(DeviceStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public boolean sendCommands(List<MqttCommand> commands, MqttControlUseCase.ResponseCallback responseCallback) {
        return sendWithTimeout(commands, -1, responseCallback);
    }

    /**
     * Synchronized because getPushProtocol reuses one protocol object and replaces its body for
     * each call.
     */
    @Override
    public synchronized boolean pushCommands(List<MqttCommand> commands) {
        // Without a subscription there is no publish topic, so nothing is sent.
        if (subscription == null) {
            return false;
        }
        MqttPushProtocol<MqttCommand> push = getPushProtocol(commands);
        String body = gson.toJson(push);
        try {
            logDebug("mqtt push -> topic : " + subscription.getPublishTopic() + "  payload: " + body);
            // Returns the client's publish result; any exception becomes false.
            return client.publish(getPublisher(), body, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private Gson gson = new Gson();

    @Override
    public void addConnectionCallback(ResultCallback<MqttSubscription> callback) {
        connectionCallbacks.add(callback);
    }

    /**
     * Runs only once. It drops the listeners, detaches from the client and shuts the executor
     * down.
     */
    @Override
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;

        clientStateListener = null;
        stateListener = null;
        client.unsubscribe(tracer);
        // newSingleThreadExecutor returns an ExecutorService, so the cast below holds.
        client.removeListener(this);
        ((ExecutorService) executor).shutdown();
    }

    /**
     * Ready only while connected with a subscription whose topic is in the client's current list.
     */
    @Override
    public boolean isReady() {
        return client != null && client.isConnected() && subscription != null && isSubscribed();
    }

    /**
     * Leaves the old topic before taking the new one. Example: moving from A/+/mh-device to
     * B/+/mh-device unsubscribes A, stores B, and subscribes B at once if connected, or else on
     * the next onConnected.
     */
    @Override
    public synchronized void setSubscription(MqttSubscription subscription) {
        if (androidx.core.util.ObjectsCompat.equals(subscription, this.subscription)) {
            return;
        }

        // Clearing unsubscribes only when the old topic is really subscribed.
        if (subscription == null) {
            if (this.subscription != null && isSubscribed()) {
                client.unsubscribeTopics(new String[]{this.subscription.getSubscribeTopic()});
            }
            this.subscription = null;
            return;
        }

        String oldPosition = this.subscription == null ? null : this.subscription.getSubscribeTopic();
        if (oldPosition != null) {
            client.unsubscribeTopics(new String[]{oldPosition});
        }
        this.subscription = subscription;

        // While not connected, onConnected does the subscribe through a -10 message.
        if (clientState == MqttClientState.Connected) {
            resubscribeIfNeeded();
        }
    }

    @Override
    public void setClientStateListener(ClientStateListener listener) {
        clientStateListener = listener;
    }

    private void notifyClientState(){
        if(clientStateListener != null && !destroyed){
            clientStateListener.onStateChanged(clientState);
        }
    }

    @Override
    public void onFirstConnected() {

    }

    /**
     * If the topic is already subscribed, or there is no subscription, it calls the connect
     * callbacks with the current value, which may be null. Otherwise it queues a subscribe retry.
     */
    @Override
    public void onConnected() {
        clientState = MqttClientState.Connected;
        notifyClientState();
        if(isSubscribed()){
            for (ResultCallback<MqttSubscription> callback : connectionCallbacks) {
                callback.onResult(subscription);
            }
        } else {
            handler.sendEmptyMessage(-10);
        }
    }

    @Override
    public void onConnecting() {
        clientState = MqttClientState.Connecting;
        notifyClientState();
    }

    @Override
    public void onDisconnect() {
        // After a disconnect no topic counts as subscribed until the list is read again.
        subscriptions.clear();
        clientState = MqttClientState.DisConnect;
        notifyClientState();
    }

    /**
     * A failure that leaves the client disconnected runs the disconnect path once. A failure while
     * connected but unsubscribed retries the subscribe after 3 seconds, replacing any queued
     * retry.
     */
    @Override
    public void onFailure(Throwable value) {
        if(!client.isConnected() && clientState != MqttClientState.DisConnect){
            onDisconnect();
        }

        if(client.isConnected() && !isSubscribed()){
            handler.removeMessages(-10);
            handler.sendEmptyMessageDelayed(-10, 3000);
        }
    }

    /**
     * Fires the connect callbacks only when the topic was absent from the cached list before this
     * event and is present after the refresh, so repeated subscribe events do not fire them again.
     */
    @Override
    public void onSubscribe() {
        if (debugEnabled) {
            for (Topic topic : client.getSubscriptions()) {
                logDebug("subscribe: " + topic.name());
            }
        }

        boolean subscribed = false;
        for (Topic topic : subscriptions) {
            if (Objects.equals(topic.name().toString(), subscription.getSubscribeTopic())) {
                subscribed = true;
                break;
            }
        }
        if(!subscribed){
            if(isSubscribed()){
                for (ResultCallback<MqttSubscription> callback : connectionCallbacks) {
                    callback.onResult(subscription);
                }
            }
        }
    }
    
    @Override
    public void onUnSubscribe() {

    }

    /**
     * Gates logDebug and the subscription listing in onSubscribe.
     */
    public boolean debugEnabled = false;
    /**
     * Reads the client's list into the cache on each call, which onSubscribe and onDisconnect
     * depend on.
     */
    private synchronized boolean isSubscribed(){
        subscriptions.clear();
        subscriptions.addAll(client.getSubscriptions());

        // With no subscription there is no topic to wait for, so this counts as subscribed.
        if (subscription == null) {
            return true;
        }
        for (Topic topic : subscriptions) {
            if (subscription.getSubscribeTopic().equals(topic.name().toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the executor thread. Every pending callback whose filter accepts this response is
     * finished, so one reply can complete several requests.
     */
    private void handleDeviceResponse(String deviceMac, Map<String, Object> body) {
        Object value = body.get("value");
        if (value == null) {
            return;
        }
        String hex = value.toString();
        final List<PendingCallback> expiredCallbacks = new ArrayList<>();
        // Iterating a synchronized list needs the lock on the list itself.
        synchronized (pendingCallbacks) {
            for (PendingCallback pending : pendingCallbacks) {
                if (pending.filter(new MqttDeviceResponse(hex, deviceMac))) {
                    expiredCallbacks.add(pending);
                }
            }
        }

        // Removed before the finish calls are posted, so a queued timeout that fires later finds
        // no entry.
        pendingCallbacks.removeAll(expiredCallbacks);
        if (!expiredCallbacks.isEmpty()) {
            // Finish callbacks run on the main thread.
            handler.post(() -> {
                for (PendingCallback pending : expiredCallbacks) {
                    pending.onReceiveFinish();
                }
            });
        }

        // Only payloads that start with exactly these lowercase prefixes are also passed on as
        // online state uploads.
        if (stateListener != null && (hex.startsWith("81") || hex.startsWith("ea81"))) {
            handler.post(() -> notifyDeviceState(hex, deviceMac));
        }
    }

    private void logDebug(String msg) {
        if (!debugEnabled) {
            return;
        }
        Log.i("ZGMqttControlUseCase", msg);
    }

    /**
     * Called inside onReceive rather than on the executor. The online flag is true only for the
     * text true, in any case.
     */
    private void handleDeviceStatus(String deviceMac, Map<String, Object> body) {
        String data = body.get("state") == null ? null : body.get("state").toString();
        boolean isOnline = Boolean.parseBoolean(body.get("online").toString());
        if (stateListener != null) {
            stateListener.onDeviceStateUpload(new MqttDeviceStateUpload(isOnline, data, deviceMac));
        }
    }

    /**
     * The listener is read once, so a concurrent clear between the check and the call has no
     * effect.
     */
    private void notifyDeviceState(String hex, String deviceMac) {
        DeviceStateListener listener = stateListener;
        if (listener != null) {
            listener.onDeviceStateUpload(new MqttDeviceStateUpload(true, hex, deviceMac));
        }
    }

    private void handleResponse(String deviceMac, MqttReceiveProtocol receive) {
        Map<String, Object> body = receive.getBody();
        handleDeviceResponse(deviceMac, body);
    }

    /**
     * The second topic segment is the device MAC; for example u/AABB/mh-device gives AABB.
     * Payloads whose body is not a JSON object are dropped, and any exception is caught and
     * printed.
     */
    @Override
    public void onReceive(String topic, String json) {
        logDebug("mqtt receive <- topic: " + topic + "  payload: " + json);
        try {
            String deviceMac = topic.split("/")[1];
            JSONObject jsonObj = new JSONObject(json);
            if (!(jsonObj.opt("body") instanceof JSONObject)) {
                return;
            }

            MqttReceiveProtocol receive = gson.fromJson(json, MqttReceiveProtocol.class);
            if ("device.response".equals(receive.getType())) {
                // Responses are queued on the executor so that filtering and matching stay off
                // this thread.
                executor.execute(() -> handleResponse(deviceMac, receive));
            } else if ("device.status".equals(receive.getType())) {
                handleDeviceStatus(deviceMac, receive.getBody());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps a caller's callback so that at most one of onTimeOut and onReceiveFinish reaches it.
     */
    class PendingCallback implements MqttControlUseCase.ResponseCallback {
        /**
         * volatile because the timeout and the response paths may check it from different threads.
         */
        public volatile boolean finished;
        private MqttControlUseCase.ResponseCallback delegate;

        public PendingCallback(MqttControlUseCase.ResponseCallback delegate) {
            this.delegate = delegate;
            finished = false;
        }

        @Override
        public boolean filter(MqttDeviceResponse response) {
            return delegate.filter(response);
        }

        /**
         * Filtering is not guarded by this flag; only the final callbacks are.
         */
        @Override
        public void onTimeOut() {
            if (finished) {
                return;
            }
            finished = true;
            delegate.onTimeOut();
        }

        @Override
        public void onReceiveFinish() {
            if (finished) {
                return;
            }
            finished = true;
            delegate.onReceiveFinish();
        }
    }

    /**
     * Sends the client's frame traces through logDebug, so they appear only while debugEnabled is
     * set.
     */
    private Tracer tracer = new Tracer() {
        @Override
        public void debug(String format, Object... args) {
            String msg = String.format(format, args);
            logDebug("frame tracer: " + msg);
        }
    };
}
