package com.welrerio.wifi.COMM.mqtt;

import androidx.annotation.Keep;

import java.util.List;

/**
 * A message published to the devices: its type, the user it comes from and a list of items, sent
 * as JSON, e.g. {"type":"device.request","userId":"u","body":[{"mac":"...","value":"81..."}]}.
 */
@Keep
public class MqttPushProtocol<T> {
    private String type;
    private String userId;
    private List<T> body;

    private MqttPushProtocol(String type, String userId, List<T> body) {
        this.type = type;
        this.userId = userId;
        this.body = body;
    }

    /**
     * Commands for devices, each answered with a "device.response" message.
     */
    public static <T> MqttPushProtocol<T> getCommandProtocol(String userName, List<T> commands) {
        return new MqttPushProtocol<>("device.request", userName, commands);
    }

    public String getUserId() {
        return userId;
    }

    public void setBody(List<T> body) {
        this.body = body;
    }
}
