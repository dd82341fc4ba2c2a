/*
 * Keeps one MQTT connection manager for the whole process and registers, observes and connects a
 * single client under the fixed tag STANDARD_CONNECT_TAG. Callers chain
 * newConnector().connect(builder).observe(...).connect(). The boolean from register travels
 * through each step, so a failed or throwing register skips attaching observers and skips
 * connecting. Observers are java.util.Observer objects attached to that tag, and subscribe sends
 * topics to the same client.
 */
package com.welrerio.wifi.observer;

import common.lib.utils.LogUtil;

import com.welrerio.wifi.COMM.mqtt.MqttConnectionManager;
import com.welrerio.wifi.connection.client.MqttClientBuilder;
import com.welrerio.wifi.mqtt.topic.SubscribeTopic;

import java.util.Observer;

import org.fusesource.mqtt.client.Topic;

public class StandardConnectManager {
    private static volatile StandardConnectManager instance;
    /**
     * Created with the instance and never replaced, so every action object works on this one
     * manager.
     */
    private MqttConnectionManager connection = MqttConnectionManager.create();

    private StandardConnectManager(){

    }

    public static StandardConnectManager getInstance() {
        if (instance == null) {
            synchronized (StandardConnectManager.class) {
                if (instance == null) {
                    instance = new StandardConnectManager();
                }
            }
        }
        return instance;
    }

    private MqttConnectionManager getConnection() {
        return connection;
    }

    public ConnectAction newConnector() {
        return new ConnectAction(this);
    }

    public MqttConnectionManager.ClientHandle getConnectionState() {
        return connection.getClient("STANDARD_CONNECT_TAG");
    }

    /**
     * Goes through the static instance, which is always this object because the private
     * constructor is reached only from getInstance.
     */
    public void addObservers(Observer... observers) {
        for (Observer observer : observers) {
            StandardConnectManager.instance.getConnection().attachListener("STANDARD_CONNECT_TAG", observer);
        }
    }

    /**
     * Subscribes the standard connection to each topic's pattern at its QoS. The connection renews
     * its subscriptions itself when it reconnects.
     */
    public void subscribe(SubscribeTopic... topics) {
        Topic[] list = new Topic[topics.length];
        for (int i = 0; i < topics.length; i++) {
            list[i] = new Topic(topics[i].getTopicPattern(), topics[i].getQos());
        }
        getConnection().subscribe("STANDARD_CONNECT_TAG", list);
    }

    public static class DisconnectAction {
        private StandardConnectManager manager;
        private boolean connected;

        private DisconnectAction(StandardConnectManager manager, boolean connected) {
            this.manager = manager;
            this.connected = connected;
        }

        /**
         * Does nothing when register failed. Otherwise it asks the manager to connect the
         * registered client.
         */
        public void connect() {
            if (connected) {
                manager.getConnection().connect("STANDARD_CONNECT_TAG");
            }
        }
    }

    public static class ObserveAction {
        private StandardConnectManager manager;
        private boolean connected;

        private ObserveAction(StandardConnectManager manager, boolean connected) {
            this.manager = manager;
            this.connected = connected;
        }

        /**
         * Observers are attached only after a successful register, and the flag is passed on to
         * the connect step either way.
         */
        public DisconnectAction observe(Observer... observers) {
            if (connected) {
                manager.addObservers(observers);
            }
            return new DisconnectAction(manager, connected);
        }
    }

    public static class ConnectAction {
        private StandardConnectManager manager;

        private ConnectAction(StandardConnectManager manager) {
            this.manager = manager;
        }

        public ObserveAction connect(MqttClientBuilder.Builder builder) {
            try {
                // Any exception from register is logged and treated as a failed register, which
                // returns an action chain that does nothing.
                boolean result = manager.getConnection().register("STANDARD_CONNECT_TAG", builder);
                return new ObserveAction(manager, result);
            } catch (Exception e) {
                LogUtil.error(StandardConnectManager.class, e);
            }
            return new ObserveAction(manager, false);
        }
    }

}
