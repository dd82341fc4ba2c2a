/*
 * Wraps a FuseSource CallbackConnection and turns its events into ConnectionListener calls; as an
 * Observable it can also push arbitrary objects to observers through notifyChange. Callers
 * construct it with an MQTT configuration, then call init, and only then connect. registerListener
 * attaches nothing without a listener, and inbound messages are handed to the executor that init
 * creates. connect builds the connection, while subscribe, unsubscribe and publish queue work on
 * that connection's dispatch queue. The connected flag is shared state, updated by connection
 * events, connect failures and trace messages reporting transport failures.
 */
package com.welrerio.wifi.connection.client;

import android.util.Log;

import com.welrerio.wifi.connection.ConnectionListener;
import com.welrerio.wifi.mqtt.topic.PublishTopic;

import org.fusesource.hawtbuf.Buffer;
import org.fusesource.hawtbuf.UTF8Buffer;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.fusesource.hawtdispatch.Task;
import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.CallbackConnection;
import org.fusesource.mqtt.client.ExtendedListener;
import org.fusesource.mqtt.client.MQTT;
import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.fusesource.mqtt.client.Tracer;

public class ObservableMqttClient extends Observable {

    /**
     * Used both to encode outgoing payloads and to decode incoming ones.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TAG = ObservableMqttClient.class.getName();

    /**
     * Reported when an operation needs a connection that connect() has not yet created.
     */
    private static final Exception NOT_AVAILABLE = new Exception("Not available manager");
    /**
     * Stays null until connect() first runs, and is replaced by a fresh connection on every
     * reconnect.
     */
    private CallbackConnection client;

    private ConnectionListener listener;
    private MQTT mqttConnection;
    private ThreadPoolExecutor executor;
    /**
     * Built on the first registerListener call and reattached to each later connection.
     */
    private ExtendedListener connectionListener;
    /**
     * Combined with threadCounter, this names pool threads "mqtt-receiver-thread-1",
     * "mqtt-receiver-thread-2", and so on.
     */
    private final String threadNamePrefix = "mqtt-receiver-thread-";
    private final AtomicLong threadCounter = new AtomicLong(1);
    /**
     * Set true by onConnected and false by onDisconnected, by connect failures and by
     * transport-failure traces.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    private List<Tracer> tracers = new ArrayList<>();

    /**
     * Leaves mqttConnection unset, for subclasses that supply their own transport.
     */
    protected ObservableMqttClient()
    {

    }

    ObservableMqttClient(MQTT connection)
    {
        mqttConnection = connection;

        // The library's tracer doubles as a state hook. A "Connecting" trace raises onConnecting,
        // and any name containing "Transport failure" clears the connected flag and raises
        // onDisconnect. Every trace also goes to the tracers added by addTracer, with or without a
        // listener.
        mqttConnection.setTracer(new Tracer() {
            @Override
            public void debug(String name, Object... args) {
                if(hasListener()) {
                    if ("Connecting".equals(name)) {
                        listener.onConnecting();
                    }
                }

                if(hasListener()) {
                    if (name.contains("Transport failure")) {
                        connected.set(false);
                        listener.onDisconnect();
                    }
                }
                for(Tracer t : tracers)
                {
                    t.debug(name,args);
                }
            }
        });
    }

    /**
     * Throws NOT_AVAILABLE at once if connect() has never run. Otherwise the payload is encoded
     * and published later, on the connection's dispatch queue, and the outcome arrives through
     * callback.
     */
    private void publishMessage(final PublishTopic publishTopic, final String message, final Callback<Void> callback, final boolean retained) throws Exception {
        final String topic = publishTopic.getTopic();
        if(client == null)
            throw NOT_AVAILABLE;
        client.getDispatchQueue().execute(new Task() {
            @Override
            public void run() {
                byte[] payload = message.getBytes(UTF8);
                client.publish(topic, payload, publishTopic.getQos(), retained, callback);
            }
        });
    }

    private void connectClient()
    {
        // Each call creates a new connection from the same settings. The listener is attached
        // before connect so that this connect's onConnected event reaches it.
        client = mqttConnection.callbackConnection();
        registerListener();
        client.connect(new Callback<Void>() {
            @Override
            public void onSuccess(Void ret) {
                // Fires once per connectClient call, including reconnects made through connect(),
                // and comes in addition to the ExtendedListener's onConnected.
                if(hasListener())
                    listener.onFirstConnected();
                Log.e(TAG,"connect succeed.");
            }

            @Override
            public void onFailure(Throwable throwable) {
                Log.e(TAG,"onFailure");
                connected.getAndSet(false);
                if(hasListener())
                    listener.onFailure(throwable);
            }
        });
    }

    private void registerListener() {
        // With no listener, nothing is attached and incoming messages go unreported. This is why
        // init must come before connect.
        if(!hasListener())
            return ;
        if (null == connectionListener) {
            connectionListener = new ExtendedListener() {
                @Override
                public void onPublish(final UTF8Buffer topic, final Buffer message, final Callback<Callback<Void>> ack) {
                    // Delivery is scheduled from the acknowledgement's completion callback.
                    // Listener code therefore runs on pool threads, not on the connection's
                    // dispatch queue.
                    ack.onSuccess(new Callback<Void>() {
                        private void deliver(UTF8Buffer topic, Buffer message) {
                            try {
                                // Only the buffer's slice from offset for length bytes is decoded.
                                // Listener exceptions are logged here rather than escaping into
                                // the pool thread.
                                listener.onReceive(topic.toString(), new String(message.getData(), message.offset, message.length, UTF8));
                            } catch (Exception e) {
                                Log.e(TAG, "receive callback exception.", e);
                            }
                        }

                        @Override
                        public void onSuccess(Void value) {
                            if (topic != null && message != null)
                                executor.execute(() -> deliver(topic, message));
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            listener.onFailure(throwable);
                        }
                    });
                }

                @Override
                public void onPublish(UTF8Buffer topic, Buffer message, Runnable ack) {
                }

                @Override
                public void onConnected() {
                    connected.getAndSet(true);
                    listener.onConnected();
                }

                @Override
                public void onDisconnected() {
                    connected.getAndSet(false);
                    listener.onDisconnect();
                }

                @Override
                public void onFailure(Throwable throwable) {
                    listener.onFailure(throwable);
                }
            };
        }
        client.listener(connectionListener);
    }

    private boolean hasListener()
    {
        return listener != null;
    }

    /**
     * Thread factory for the pool; each new worker takes the next counter value into its name.
     */
    private Thread createThread(Runnable r) {
        Thread thread = new Thread(r, threadNamePrefix + threadCounter.getAndIncrement());
        return thread;
    }

    public boolean removeTracer(Tracer trace)
    {
        return tracers.remove(trace);
    }

    /**
     * Runs on the dispatch queue and reports onSubscribe or onFailure. It needs connect() and
     * init() to have run, since client and listener are used unchecked here.
     */
    public void subscribe(final Topic[] topics)
    {
        client.getDispatchQueue().execute(new Task() {
            @Override
            public void run() {
                client.subscribe(topics,new Callback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] ret) {
                        listener.onSubscribe();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        listener.onFailure(throwable);
                    }
                });
            }
        });
    }

    public void unsubscribe(String[] topics)
    {
        if(client!=null){
            // Topic names are wrapped as UTF8Buffers on the caller's thread before the task is
            // queued.
            UTF8Buffer[] strings = new UTF8Buffer[topics.length];
            for (int i = 0; i < topics.length; i++) {
                strings[i] = new UTF8Buffer(topics[i]);
            }
            client.getDispatchQueue().execute(new Task() {
                @Override
                public void run() {
                    client.unsubscribe(strings,new Callback<Void>() {
                        @Override
                        public void onSuccess(Void ret) {
                            if(hasListener())
                                listener.onUnSubscribe();
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            if(hasListener())
                               listener.onFailure(throwable);
                        }
                    });
                }
            });
        }else {
            // Without a connection, the problem is reported through the listener rather than
            // thrown.
            if(hasListener())
                listener.onFailure(NOT_AVAILABLE);
        }

    }

    public void addTracer(Tracer trace)
    {
        tracers.add(trace);
    }

    /**
     * Reads the connection's map by reflection. Map keys are topic names and values are QoS
     * levels. Any exception, including client still being null, is printed and an empty immutable
     * list is returned.
     */
    public List<Topic> getSubscriptions()
    {
        try{
            // the connection keeps its active subscriptions in a private map
            Field field = client.getClass().getDeclaredField("activeSubs");
            field.setAccessible(true);
            HashMap map = (HashMap) field.get(client);
            List<Topic> topics = new ArrayList<>();
            for(UTF8Buffer t : (Set<UTF8Buffer>)map.keySet())
            {
                Topic a = new Topic(t,(QoS)map.get(t));
                topics.add(a);
            }
            return topics;
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return Collections.emptyList();
    }

    /**
     * Synchronized so that concurrent calls do not each build a connection. If the current
     * connection is up it returns at once. Otherwise the old connection's disconnect is started
     * without waiting for it, and a new connection is built.
     */
    public synchronized void connect()
    {
        Log.e(TAG,"connecting");
        if(client!=null)
        {
            if(connected.get())
                return;
            Log.i(TAG,"reconnection");
            disconnect();
        }
        connectClient();
    }

    /**
     * Success needs no handling here; the connected flag is cleared by the onDisconnected event.
     * Does nothing if there is no connection.
     */
    public void disconnect()
    {
        if(client!=null) {
            client.disconnect(new Callback<Void>() {
                @Override
                public void onSuccess(Void ret) {
                }

                @Override
                public void onFailure(Throwable throwable) {
                    if (hasListener())
                        listener.onFailure(throwable);
                }
            });
        }
    }

    /**
     * Only the first call takes effect, and later calls are ignored while a listener is set. With
     * a core size of 0, one worker starts and further tasks queue. Example: maxQueue 10 and
     * maxThreads 4 give one thread until 10 tasks wait, then up to 4 threads. Idle workers end
     * after 60 seconds.
     */
    public void init(int maxQueue,int maxThreads,ConnectionListener listener)
    {
        synchronized (this) {
            if (!hasListener()) {
                this.listener = listener;
                executor = new ThreadPoolExecutor(0, maxThreads,
                        60, TimeUnit.SECONDS,
                        new ArrayBlockingQueue(maxQueue),
                        r -> createThread(r));
            }
        }
    }

    /**
     * Requires both that a connection exists and that the last event left it marked connected.
     */
    public boolean isConnected() {
        return client!=null && connected.get();
    }

    public void notifyChange(Object notification)
    {
        // Observable.notifyObservers does nothing unless setChanged has been called first.
        setChanged();
        notifyObservers(notification);
    }

    public void publish(PublishTopic publishTopic, String message, Callback<Void> callback) throws Exception {
        // Messages from this API are always published with the retained flag off.
        publishMessage(publishTopic,message,callback,false);
    }
}
