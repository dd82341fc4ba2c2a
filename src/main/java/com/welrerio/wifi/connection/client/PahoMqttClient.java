/*
 * Replaces the FuseSource transport with a blocking Eclipse Paho MqttClient while keeping the
 * ObservableMqttClient API. Connect, disconnect, subscribe, unsubscribe and publish are all queued
 * on one single-thread executor. They therefore run one at a time in call order, and blocking Paho
 * calls stay off the caller's thread. Paho's callbacks forward to listener2, which init sets and
 * which must exist before connect. The topics set holds subscriptions Paho has accepted; it is
 * emptied on connect, on connection loss and on successful disconnect, so it reflects only the
 * current session.
 */
package com.welrerio.wifi.connection.client;

import android.util.Log;

import com.welrerio.wifi.connection.ConnectionListener;
import com.welrerio.wifi.mqtt.topic.PublishTopic;
import com.welrerio.wifi.mqtt.execption.MqttConnectException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;

public class PahoMqttClient extends ObservableMqttClient implements MqttCallbackExtended {
    /**
     * Implicitly uses the protected no-argument parent constructor, so no FuseSource connection is
     * configured.
     */
    public PahoMqttClient(ConnectionOptions options) {
        this.options = options;
        // A single thread guarantees that, for example, the disconnect queued by connect()
        // finishes before the new client is created.
        executor2 = Executors.newSingleThreadExecutor();
    }

    private ConnectionOptions options;
    private Executor executor2;
    private MqttClient pahoClient;
    /**
     * Written on executor2 and read by getSubscriptions from other threads. Duplicate Topic
     * entries collapse through set semantics.
     */
    private Set<Topic> topics = new CopyOnWriteArraySet<>();
    private static final String TAG = "MQTTClient2";
    private ConnectionListener listener2;


    /**
     * Tracers are not supported; this always returns false.
     */
    @Override
    public boolean removeTracer(Tracer trace) {
        return false;
    }

    @Override
    public void subscribe(Topic[] topics) {
        executor2.execute(() -> subscribePaho(topics));
    }

    @Override
    public void unsubscribe(String[] topics) {
        executor2.execute(() -> unsubscribePaho(topics));
    }

    @Override
    public void messageArrived(String topic, MqttMessage mqttMessage) {
        // Runs on Paho's callback thread, not executor2. The payload is decoded as UTF-8.
        listener2.onReceive(topic, new String(mqttMessage.getPayload(), StandardCharsets.UTF_8));
    }

    @Override
    public void connectionLost(Throwable throwable) {
        clearTopics();
        // The listener hears both a failure and a disconnect for a single loss.
        listener2.onFailure(throwable);
        listener2.onDisconnect();
        Log.i(TAG, "connectionLost: " + throwable);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        // Also cleared on automatic reconnects, so getSubscriptions stays empty until subscribe is
        // called again.
        clearTopics();
        // Paho passes reconnect=true for its own automatic reconnects. onFirstConnected therefore
        // fires only for a connect() call, while onConnected fires every time.
        if (!reconnect) {
            listener2.onFirstConnected();
        }
        Log.i(TAG, "connectSuccess, isReconnect: " + reconnect);
        listener2.onConnected();
    }

    @Override
    public void addTracer(Tracer trace) {
        // Does nothing except log the message.
        Log.i(TAG, "MQTTClient2 not support addTracer");
    }

    /**
     * Carries the broker URI, the client id and the Paho options from the builder to connectPaho.
     */
    public static class ConnectionOptions {
        public ConnectionOptions(String serverUri, String clientId, MqttConnectOptions connectOptions) {
            this.serverUri = serverUri;
            this.clientId = clientId;
            this.connectOptions = connectOptions;
        }

        private String serverUri;
        private String clientId;
        private MqttConnectOptions connectOptions;
    }

    @Override
    public List<Topic> getSubscriptions() {
        // Returns a snapshot copy, so later subscription changes do not alter the returned list.
        return new ArrayList<>(topics);
    }

    @Override
    public synchronized void connect() {
        disconnect();
        executor2.execute(() -> connectPaho());
    }

    @Override
    public void disconnect() {
        executor2.execute(() -> disconnectPaho());
    }

    /**
     * maxQueue and maxThreads are ignored. Unlike the parent, each call replaces the listener.
     */
    @Override
    public void init(int maxQueue, int maxThreads, ConnectionListener listener) {
        this.listener2 = listener;
    }

    @Override
    public boolean isConnected() {
        // Asks Paho for its live state instead of keeping a flag.
        return pahoClient != null && pahoClient.isConnected();
    }

    @Override
    public void notifyChange(Object notification) {
        super.notifyChange(notification);
    }

    /**
     * Sends on executor2 with QoS 0, not retained; failures go to listener2.onFailure. A callback,
     * where one is given, hears the outcome too.
     */
    @Override
    public void publish(PublishTopic publishTopic, String message, Callback<Void> callback) {
        executor2.execute(() -> publishPaho(publishTopic, message, callback));
    }

    private void clearTopics() {
        Log.i(TAG, "clearTopics: ");
        topics.clear();
    }

    /**
     * Any previous client is closed before being replaced; a close failure is printed and does not
     * stop the new connect.
     */
    private void connectPaho() {
        try {
            if (pahoClient != null) {
                try {
                    pahoClient.close();
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            pahoClient = new MqttClient(options.serverUri, options.clientId, null);
            // Blocking Paho calls wait at most 3000 ms before failing.
            pahoClient.setTimeToWait(3*1000);
            pahoClient.setCallback(this);
            // Blocks executor2 until connected or failed. Success is reported through
            // connectComplete.
            pahoClient.connect(options.connectOptions);
        } catch (MqttException e) {
            // Connect errors reach the listener wrapped in MqttConnectException.
            listener2.onFailure(new MqttConnectException(e));
            e.printStackTrace();
        }
    }

    private void disconnectPaho() {
        if (pahoClient != null) {
            try {
                pahoClient.disconnect();
                // Topics are cleared, and the client closed, only when the disconnect succeeds.
                clearTopics();
                pahoClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    private void publishPaho(PublishTopic publishTopic, String message, Callback<Void> callback) {
        try {
            // Sent at QoS 0 with retained off. The string is encoded with the platform's default
            // charset.
            pahoClient.publish(publishTopic.getTopic(), message.getBytes(), 0, false);
            if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (MqttException e) {
            listener2.onFailure(e);
            if (callback != null) {
                callback.onFailure(e);
            }
            Log.i(TAG, "publish failed: "+e);
            e.printStackTrace();
        }
    }

    private void subscribePaho(Topic[] topics) {
        // Parallel arrays of names and QoS levels. Each ordinal gives 0, 1 or 2 in the QoS enum's
        // declared order. Example: a topic "a/b" at AT_LEAST_ONCE becomes "a/b" with 1.
        String[] topicNames = new String[topics.length];
        int[] qosList = new int[topics.length];
        for (int i = 0; i < topicNames.length; i++) {
            topicNames[i] = topics[i].name().toString();
            qosList[i] = topics[i].qos().ordinal();
        }
        try {
            pahoClient.subscribe(topicNames, qosList);
            // Topics are recorded only after Paho's subscribe returns without an exception.
            this.topics.addAll(Arrays.asList(topics));
            listener2.onSubscribe();
        } catch (MqttException e) {
            listener2.onFailure(e);
            Log.i(TAG, "subscribe failed: "+e);
            e.printStackTrace();
        }
    }

    private void unsubscribePaho(String[] topics) {
        try {
            pahoClient.unsubscribe(topics);

            // For each name, the first recorded Topic with that name is removed; names that were
            // never recorded are skipped.
            for (String topic : topics) {
                Topic sub = null;
                for (Topic t : this.topics) {
                    if (Objects.equals(t.name().toString(), topic)) {
                        sub = t;
                        break;
                    }
                }
                if (sub != null) {
                    this.topics.remove(sub);
                }
            }
            // Called once per request, however many of the names matched a recorded topic.
            listener2.onUnSubscribe();
        } catch (MqttException e) {
            listener2.onFailure(e);
            Log.i(TAG, "unSubscribe failed: "+e);
            e.printStackTrace();
        }

    }
}
