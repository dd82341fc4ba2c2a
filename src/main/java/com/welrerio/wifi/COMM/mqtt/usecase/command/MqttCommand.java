/*
 * Command sent to one device; Gson writes it as the JSON fields "mac" and "value", and @Keep keeps
 * the field names through shrinking.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MqttCommand {
    @SerializedName("mac") private String deviceMac;
    @SerializedName("value") private String hex;

    public MqttCommand(String mac, String hex){
        this.deviceMac = mac;
        this.hex = hex;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getHex() {
        return hex;
    }
}
