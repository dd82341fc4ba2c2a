package com.welrerio.wifi.flutter.plugin.ota.bean;

/**
 * A message pushed to the device's MQTT topic during a cloud update, read with Gson. type names
 * the event ("device.ota" for update progress) and body carries its content as text.
 */
public class RemoteOtaReceive {
    private String type;
    private String body;

    public String getType() {
        return type;
    }

    public String getBody() {
        return body;
    }
}
