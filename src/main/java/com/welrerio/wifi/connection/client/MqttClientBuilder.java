/*
 * Gathers MQTT connection settings through a fluent Builder and turns them into either a
 * FuseSource-based ObservableMqttClient or a Paho-based PahoMqttClient. The client id, user name,
 * password and port setters validate their input and throw one of the shared static exceptions on
 * empty or non-positive values. Both build methods choose the broker address the same way. A
 * non-empty serverUri wins; otherwise a scheme picked by the ssl flag is joined with host and
 * port.
 */
package com.welrerio.wifi.connection.client;

import android.text.TextUtils;

import com.welrerio.wifi.connection.ClientHolder;

import java.net.URI;

import javax.net.ssl.SSLContext;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.fusesource.mqtt.client.MQTT;

public class MqttClientBuilder {

    public static Builder newBuilder() {

        return new Builder();
    }

    /**
     * These instances are created once and rethrown, so their stack traces point at class
     * initialisation rather than at the failing setter call.
     */
    private static final Exception PORT_ERROR = new Exception("The port must be greater than zero");
    private static final Exception CLIENT_ID_ERROR = new Exception("The client id cannot be empty.");
    private static final Exception USER_NAME_ERROR = new Exception("The user name cannot be empty.");
    private static final Exception PASSWORD_ERROR = new Exception("The password cannot be empty.");

    public static class Builder {
        private String host;
        private int port;
        private String password;
        private String userName;
        private boolean ssl;
        private String clientId;
        /**
         * Defaults: a clean session, a 60-second keep-alive and 10 reconnect attempts. keepAlive
         * is a short because the FuseSource setter takes a short.
         */
        private boolean cleanSession = true;
        private short keepAlive = 60;
        private int retries = 10;
        private ClientHolder clientHolder;
        private SSLContext sslContext;
        private String serverUri;

        public ObservableMqttClient buildClient() {
            MQTT connection = new MQTT();
            // The protocol version is fixed at 3.1.1 whatever the other settings are.
            connection.setVersion("3.1.1");
            if (serverUri != null && serverUri.length() > 0)
                connection.setHost(URI.create(serverUri));
            else if (ssl) {
                connection.setHost(URI.create("ssl://" + host + ":" + port));
                connection.setSslContext(sslContext);
            } else {
                connection.setHost(URI.create("tcp://" + host + ":" + port));
            }
            connection.setCleanSession(cleanSession);
            connection.setUserName(userName);
            connection.setPassword(password);
            connection.setClientId(clientId);
            connection.setKeepAlive(keepAlive);
            // Here retries is passed through as the maximum count of reconnect attempts.
            connection.setReconnectAttemptsMax(retries);
            if(clientHolder!=null)
            {
                throw new NullPointerException();
            }
            return new ObservableMqttClient(connection);
        }

        public PahoMqttClient buildPahoClient() {
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(cleanSession);
            options.setUserName(userName);
            // Precondition: password(...) must have been called first, because a null password
            // fails here on toCharArray.
            options.setPassword(password.toCharArray());
            options.setKeepAliveInterval(keepAlive);
            // Paho receives only a yes/no flag. Any non-zero retries value turns automatic
            // reconnect on, and 0 turns it off; the count itself is not used.
            options.setAutomaticReconnect(retries != 0);
            if(clientHolder!=null)
            {
                throw new NullPointerException();
            }
            String uri;
            if (serverUri != null && serverUri.length() > 0)
                uri = serverUri;
            else {
                uri = (ssl ? "ssl://" : "tcp://") + host + ":" + port;
            }
            return new PahoMqttClient(new PahoMqttClient.ConnectionOptions(uri, clientId, options));
        }

        /**
         * @param cleanSession 是否清理会话
         */
        public Builder cleanSession(boolean cleanSession) {
            this.cleanSession = cleanSession;
            return this;
        }

        /**
         * TextUtils.isEmpty is true for both null and "", so either input throws CLIENT_ID_ERROR.
         */
        public Builder clientId(String clientId) throws Exception {
            if (TextUtils.isEmpty(clientId))
                throw CLIENT_ID_ERROR;
            this.clientId = clientId;
            return this;
        }

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder password(String password) throws Exception {
            if (TextUtils.isEmpty(password))
                throw PASSWORD_ERROR;
            this.password = password;
            return this;
        }

        /**
         * A null Integer fails on unboxing before the check. Values of 0 or below throw
         * PORT_ERROR.
         */
        public Builder port(Integer port) throws Exception {
            if (port <= 0)
                throw PORT_ERROR;
            this.port = port;
            return this;
        }

        /**
         * No range check. A value of 0 disables Paho's automatic reconnect in buildPahoClient.
         */
        public Builder retries(int retries) {
            this.retries = retries;
            return this;
        }

        public Builder ssl(boolean ssl) {
            this.ssl = ssl;
            return this;
        }

        public Builder userName(String userName) throws Exception {
            if (TextUtils.isEmpty(userName))
                throw USER_NAME_ERROR;
            this.userName = userName;
            return this;
        }
    }
}
