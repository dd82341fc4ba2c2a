/*
 * Incoming reply payload and source MAC, built for each device.response message and passed to
 * every pending filter.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MqttDeviceResponse {
    /**
     * Only the hex payload has a JSON name, "value"; the MAC comes from the topic.
     */
    @SerializedName("value") private String hex;
    private String deviceMac;

    public MqttDeviceResponse(String hex, String deviceMac) {
        this.hex = hex;
        this.deviceMac = deviceMac;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getHex() {
        return hex;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }
}
