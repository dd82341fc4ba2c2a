/*
 * Test screen for MQTT: on creation it configures the shared connect manager with the broker
 * settings, a random client id and a clean session, then connects and registers itself as the
 * observer. Connection events reach update, where the first connection subscribes to a fixed topic
 * and received messages appear as toasts. The publish button sends a fixed JSON request on that
 * topic with at-least-once delivery and logs whether the send succeeded.
 */
package com.welrerio.wifi.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import common.lib.utils.LogUtil;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.mqtt.ReceiveMessage;
import com.welrerio.wifi.COMM.mqtt.UnsubscribeEvent;
import com.welrerio.wifi.COMM.mqtt.ConnectedEvent;
import com.welrerio.wifi.COMM.mqtt.DisconnectEvent;
import com.welrerio.wifi.COMM.mqtt.FailureEvent;
import com.welrerio.wifi.COMM.mqtt.SubscribeEvent;
import com.welrerio.wifi.connection.client.MqttClientBuilder;
import com.welrerio.wifi.mqtt.topic.PublishTopic;
import com.welrerio.wifi.mqtt.topic.SubscribeTopic;
import com.welrerio.wifi.observer.StandardConnectManager;

import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.fusesource.mqtt.client.Callback;
import org.fusesource.mqtt.client.QoS;

/**
 * As a java.util.Observer, the screen gets each event through update, with the event object as
 * arg.
 */
public class TestActivity extends AppCompatActivity implements Observer {

    /**
     * The broker this screen connects to. Settings, so that a run or test can point them elsewhere.
     */
    public static String brokerHost = "192.168.0.112";
    public static int brokerPort = 1883;

    private StandardConnectManager client;
    private Button buttonConnect;
    private Button buttonSubscribe;
    private Button buttonPublish;
    private Button buttonDisconnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        buttonConnect = findViewById(R.id.bt_connection);
        buttonSubscribe = findViewById(R.id.bt_subscribe);
        buttonPublish = findViewById(R.id.bt_publish);
        buttonDisconnect = findViewById(R.id.bt_disconnect);
        try
        {

            //region Init
            client = com.welrerio.wifi.service.MqttService.getConnectManager();

            MqttClientBuilder.Builder builder = MqttClientBuilder.newBuilder()
                    .host(brokerHost)
                    .port(brokerPort)
                    .userName("userName")
                    .password("password")
                    .clientId(UUID.randomUUID().toString())
                    .cleanSession(true);
            // connect(builder) passes the settings, observe(this) registers the screen for events
            // and the final connect starts the connection.
            client.newConnector()
                    .connect(builder)
                    .observe(this)
                    .connect();
            buttonPublish.setOnClickListener(item -> {
                try
                {
                    // Exceptions thrown before the send are caught and printed below; the send's
                    // own result arrives in the callback.
                    client.getConnectionState()
                            .publish(new PublishTopic("81b386d1-f600-11e9-99dd-0c9d9265d677", QoS.AT_LEAST_ONCE),
                                    "{\n" +
                                            "    \"type\":\"request\",\n" +
                                            "    \"body\":{\n" +
                                            "        \"uniID\":\"81b386d1-f600-11e9-99dd-0c9d9265d677\",\n" +
                                            "        \"userID\":\"user@mail.example\",\n" +
                                            "        \"hexData\":\"818a8b96\",\n" +
                                            "        \"macAddress\":\"600194B375A6\",\n" +
                                            "        \"responseCount\":14\n" +
                                            "    }\n" +
                                            "}",
                                    new Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            LogUtil.info(TestActivity.class, "Succeed.");
                                        }

                                        @Override
                                        public void onFailure(Throwable throwable) {
                                            LogUtil.info(TestActivity.class, "onFailure.");
                                        }

                                    });
                }
                catch (Exception e1){
                    e1.printStackTrace();
                }
            });
            //endregion
        }
        catch (Exception ex)
        {
            // Any setup failure is logged and the screen stays open without a connection.
            LogUtil.error(TestActivity.class, ex);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        String td = "TestActivity";
        String pre;

        // arg is matched by type; each known event sets a label that is logged at the end, and
        // unknown types are ignored.
        if ( arg instanceof ConnectedEvent) {
            Log.i(td, "Connection");
            ConnectedEvent connectedEvent = (ConnectedEvent) arg;
            // On the first connection the screen subscribes to its topic and logs nothing; only
            // reconnects, which keep the subscription, log "reconnect".
            if (connectedEvent.getFirstConnected()) {
                client.subscribe(new SubscribeTopic("81b386d1-f600-11e9-99dd-0c9d9265d677", "v1", QoS.AT_LEAST_ONCE));
                return;
            }
            pre = "reconnect";
        }
        else if (arg instanceof SubscribeEvent){
            pre = "Subscribe";
        }
        else if (arg instanceof UnsubscribeEvent) {
            pre = "UnSubscribe";
        }
        else if (arg instanceof ReceiveMessage){
            Log.i(td, "ReceiveMessage");
            // Shows the message's toString; the return skips the final log.
            Toast.makeText(this, arg.toString(), Toast.LENGTH_SHORT).show();
            return;
        }
        else if (arg instanceof DisconnectEvent) {
            pre = "disconnect";
        }
        else if (arg instanceof FailureEvent) {
            pre = "Failure";
        }
        else {
            return;
        }
        Log.i(td, pre);
    }
}
