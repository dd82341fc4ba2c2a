/*
 * Bridges a Flutter OTA screen and the app's MQTT connection for one device. Attaching to the
 * engine registers this object to answer Flutter's getAppConfig and popToNativeWithResult calls,
 * and builds the outgoing channel. Attaching to an activity subscribes to the device's topic and
 * adds this object as an MQTT listener; detaching from the activity undoes both steps. Incoming
 * MQTT messages of type device.ota are passed on to Flutter, and the OTA result from Flutter goes
 * to the native listener given to setListener. onReceive relies on flutterOtaApi, which only
 * onAttachedToEngine sets.
 */
package com.welrerio.wifi.flutter.plugin.ota;

import android.util.Log;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.COMM.mqtt.MqttClientProxy;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.ServerEndpoints;
import com.welrerio.wifi.connection.ConnectionListener;
import com.welrerio.wifi.flutter.plugin.ota.bean.RemoteOtaReceive;
import com.welrerio.wifi.flutter.plugin.ota.generate.RemoteOtaApiSetup;
import com.welrerio.wifi.flutter.plugin.ota.generate.RemoteOtaMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.fusesource.mqtt.client.QoS;
import org.fusesource.mqtt.client.Topic;
import org.json.JSONObject;

public class OtaPlugin implements FlutterPlugin, RemoteOtaMessages.RemoteOtaApi, ConnectionListener, ActivityAware {

    private static final String TYPE_DEVICE_OTA ="device.ota";
    /**
     * popToNativeWithResult calls this listener without checking it, so setListener must run
     * before Flutter reports a result.
     */
    OnOtaPluginListener _listener;
    private String deviceId;
    private RemoteOtaMessages.FlutterRemoteOtaApi flutterOtaApi;
    /**
     * Holds the subscribed topic so onDetachedFromActivity can unsubscribe the exact same string.
     */
    private String mTopic;
    private MqttClientProxy mqttClient;

    //ota配置
    @Override
    public RemoteOtaMessages.AppConfigMessage getAppConfig() {
        // The base URL comes from ServerEndpoints, the key is a fixed literal, and the token is
        // read from AppSettings on every call, so Flutter always gets the current session token.
        RemoteOtaMessages.AppConfigMessage result = new RemoteOtaMessages.AppConfigMessage();
        result.setBaseUrl(ServerEndpoints.appBaseUrl);
        result.setAppKey("YOUR_APP_KEY");
        result.setToken(AppSettings.getInstance().getToken());
        return result;
    }

    public OtaPlugin(String deviceId) {
        this.deviceId =deviceId;
    }


    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }


    public interface OnOtaPluginListener {
        void onPopToNativeWithResult(String mssage);
    }

    public void setListener(OnOtaPluginListener listener) {
        _listener = listener;
    }


    //ota的结果返回到原生页面
    @Override
    public void popToNativeWithResult(RemoteOtaMessages.OtaResultMessage message) {
        Log.d("TAG", "OtaPlugin popToNativeWithResult");
        _listener.onPopToNativeWithResult(message.getData());
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // Registers this instance for Flutter-to-native calls; the setup call with null in
        // onDetachedFromEngine removes the registration.
        RemoteOtaApiSetup.setup(flutterPluginBinding.getBinaryMessenger(),this);
        flutterOtaApi = new RemoteOtaMessages.FlutterRemoteOtaApi(flutterPluginBinding.getBinaryMessenger());
    }

    @Override
    public void onConnected() {
        Log.d("TAG", "OtaPlugin onConnected");
    }

    @Override
    public void onConnecting() {
        Log.d("TAG", "OtaPlugin onConnecting");
    }

    @Override
    public void onDisconnect() {
        Log.d("TAG", "OtaPlugin onDisconnect");
    }

    @Override
    public void onFailure(Throwable value) {
        Log.d("TAG", "OtaPlugin onFailure:" + value.getMessage());
    }

    @Override
    public void onFirstConnected() {
        Log.d("TAG", "OtaPlugin onFirstConnected");
    }

    @Override
    public void onReceive(String topic, String message) {
        Log.d("TAG","OtaPlugin onReceive:" + message);
        try {
            // If "body" is a JSON object, the message is dropped here. A string body, any other
            // value, or a missing body goes on to parsing. For example,
            // {"type":"device.ota","body":"..."} continues, while {"body":{...}} returns.
            JSONObject rootData = new JSONObject(message);
            Object body = rootData.opt("body");
            if (body instanceof JSONObject)return;
            Gson gson = new Gson();
            RemoteOtaReceive obj = gson.fromJson(message,RemoteOtaReceive.class);
            // Only the device.ota type is forwarded to Flutter; calling equals on the constant
            // also copes with a null type.
            if (TYPE_DEVICE_OTA.equals(obj.getType())) {
                RemoteOtaMessages.RemoteOtaMessage remoteOtaMessage = new RemoteOtaMessages.RemoteOtaMessage();
                remoteOtaMessage.setBody(obj.getBody());
                // The reply from Flutter carries nothing and is ignored.
                flutterOtaApi.onMQTTDataUpdate(remoteOtaMessage, reply -> {

                });
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSubscribe() {
        Log.d("TAG","OtaPlugin onSubscribe");
    }

    @Override
    public void onUnSubscribe() {
        Log.d("TAG","OtaPlugin onUnSubscribe");
    }

    @Override
    public void onDetachedFromActivity() {
        // mqttClient stays null if onAttachedToActivity found no client, and then there is nothing
        // to undo.
        if (mqttClient != null) {
            mqttClient.unsubscribeTopics(new String[]{mTopic});
            mqttClient.removeListener(this);
        }
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.d("TAG", "OtaPlugin onAttachedToActivity");
        mqttClient = ConnectionManager.getCurrent().getMqttClient();
        if (mqttClient == null) return;
        String userId = AppSettings.getInstance().getLoginResponse().userUniID;
        // The topic joins the logged-in user's id and this plugin's deviceId; for example, user
        // "u1" and device "d7" give "u1/d7/mh-device".
        String topic = userId + "/" + deviceId + "/mh-device";
        mTopic = topic;
        boolean isSubscribe = mqttClient.subscribeTopics(new Topic[]{new Topic(topic, QoS.AT_LEAST_ONCE)});
        // The listener is added only after a successful subscription, so onReceive is wired up
        // only when the topic was accepted.
        if (isSubscribe) {
            mqttClient.addListener(this);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        //移除插件命令
        RemoteOtaApiSetup.setup(binding.getBinaryMessenger(), null);
    }
}
