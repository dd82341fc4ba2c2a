package com.welrerio.wifi.COMM.mqtt;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * A message from a device, read from JSON: its type ("device.response" or "device.status") and
 * its body object.
 */
@Keep
public class MqttReceiveProtocol {
    private String type;
    private Map<String, Object> body;

    public String getType() {
        return type;
    }

    public Map<String, Object> getBody() {
        return body;
    }
}
