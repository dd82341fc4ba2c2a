/*
 * Keeps MQTT clients keyed by a string tag and turns each client's connection callbacks into event
 * objects for its observers. register builds a client for a new tag, and attachListener adds an
 * observer and installs a listener on that client. connect and subscribe then act on the client
 * for that tag. Each callback wraps an event in a TaggedEvent and posts it to eventHandler. The
 * handler's callback looks the client up by tag and calls notifyChange with the event on the
 * handler's thread.
 */
package com.welrerio.wifi.COMM.mqtt;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.welrerio.wifi.connection.ConnectionListener;
import com.welrerio.wifi.connection.client.MqttClientBuilder;
import com.welrerio.wifi.connection.client.ObservableMqttClient;
import com.welrerio.wifi.mqtt.topic.PublishTopic;

import java.util.Map;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.Topic;

public class MqttConnectionManager {
    private static final Integer TIMEOUT = 10;
    private static final Integer RETIES = 2;

    /**
     * Concurrent map, since it is read on the handler's thread and written by register on the
     * caller's thread.
     */
    private Map<String, ObservableMqttClient> clients = new ConcurrentHashMap<>();
    private Handler eventHandler;

    private boolean isClientConnected(ObservableMqttClient client) {
        if (client != null) {
            return client.isConnected();
        }

        return false;
    }

    /**
     * Pairs an event with the tag of the client it came from, so the handler can route it back to
     * that client's observers.
     */
    public static class TaggedEvent {
        private String tag;
        private Object payload;

        public TaggedEvent(String tag, Object payload) {
            this.tag = tag;
            this.payload = payload;
        }

        public Object getPayload() {
            return payload;
        }
    }

    private MqttConnectionManager() {
        // The one-argument Handler binds to the looper of the thread running the constructor, so
        // create must be called on a thread with a looper, and events are delivered there.
        eventHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                if (message != null && message.obj != null
                        && message.obj instanceof TaggedEvent) {
                    TaggedEvent event = (TaggedEvent) message.obj;
                    String tag = event.tag;
                    // Events for a tag with no client are dropped.
                    ObservableMqttClient client = clients.get(tag);
                    if (client != null) {
                        client.notifyChange(event.getPayload());
                    }
                }
                // Returning false lets the Handler's own handleMessage run as well, which does
                // nothing here.
                return false;
            }
        });
    }

    /**
     * Each call returns a new manager with its own client map; only the lock in register is shared
     * between instances.
     */
    public static MqttConnectionManager create() {
        return new MqttConnectionManager();
    }

    private void postEvent(Object payload) {
        // Obtaining the message from eventHandler sets it as the target, so sendMessage queues it
        // there.
        Message message = Message.obtain(eventHandler);
        message.obj = payload;
        eventHandler.sendMessage(message);
    }

    /**
     * 若返回 false 的话说明已经已经有一个Tag的连接
     */
    public boolean register(String tag, final MqttClientBuilder.Builder builder) {
        // Locks on the class object, so registrations on all managers are serialized and the
        // check-then-put on the map cannot race.
        synchronized (MqttConnectionManager.class) {
            ObservableMqttClient client = clients.get(tag);
            if (client == null) {
                client = builder.buildClient();
                clients.put(tag, client);
                return true;
            }

            Log.e("MQTTConnectionManager", " Connection tag repetition.");
            // A duplicate tag keeps the existing client and leaves the builder unused.
            return false;
        }
    }

    /**
     * Returns false for an unknown tag; subscribe below behaves the same way.
     */
    public boolean connect(String tag) {
        ObservableMqttClient client = clients.get(tag);
        if (client != null) {
            client.connect();
            return true;
        }
        return false;
    }

    public boolean subscribe(String tag, Topic[] topics) {
        ObservableMqttClient client = clients.get(tag);
        if (client != null) {
            client.subscribe(topics);
            return true;
        }
        return false;
    }

    /**
     * A handle is given only for a connected client; callers get null while it is still connecting
     * or after it drops.
     */
    public ClientHandle getClient(String tag) {
        ObservableMqttClient client = clients.get(tag);
        if (isClientConnected(client)) {
            return new ClientHandle(client);
        }
        return null;
    }

    public boolean attachListener(final String tag, Observer observer) {
        ObservableMqttClient client = clients.get(tag);
        if (client != null) {
            client.addObserver(observer);
            // Events are posted rather than delivered directly, so observers run on the handler's
            // thread instead of the client's.
            client.init(TIMEOUT, RETIES, new ConnectionListener() {
                @Override
                public void onConnected() {
                    postEvent(new TaggedEvent(tag, new ConnectedEvent(false)));
                }

                @Override
                public void onConnecting() {
                }

                @Override
                public void onDisconnect() {
                    postEvent(new TaggedEvent(tag, new DisconnectEvent()));
                }

                @Override
                public void onFailure(Throwable throwable) {
                    postEvent(new TaggedEvent(tag, new FailureEvent()));
                    Log.e("MQTTConnectionManager", throwable.getMessage(), throwable);
                }

                @Override
                public void onFirstConnected() {
                    postEvent(new TaggedEvent(tag, new ConnectedEvent(true)));
                }

                @Override
                public void onReceive(String topic, String payload) {
                    postEvent(new TaggedEvent(tag, new ReceiveMessage(topic, payload)));
                }

                @Override
                public void onSubscribe() {
                    postEvent(new TaggedEvent(tag, new SubscribeEvent()));
                }

                @Override
                public void onUnSubscribe() {
                    postEvent(new TaggedEvent(tag, new UnsubscribeEvent()));
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Exposes only publish, so holders of a handle cannot reconnect, subscribe or change
     * listeners.
     */
    public static class ClientHandle {
        private ObservableMqttClient client;

        private ClientHandle(ObservableMqttClient client) {
            this.client = client;
        }

        public void publish(PublishTopic topic, String message, Callback<Void> callback) throws Exception {
            client.publish(topic, message, callback);
        }
    }
}
