/*
 * Device online flag and optional state hex passed to DeviceStateListener. Status messages give
 * both from their body; forwarded responses are always marked online.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class MqttDeviceStateUpload {
    /**
     * Hex state data, which is null when the status message had no state.
     */
    @SerializedName("state") private String stateData;
    @SerializedName("online") private boolean isOnline;
    private String deviceMac;

    public MqttDeviceStateUpload(boolean isOnline, String stateData, String deviceMac) {
        this.isOnline = isOnline;
        this.stateData = stateData;
        this.deviceMac = deviceMac;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public String getStateData() {
        return stateData;
    }

    public boolean isOnline() {
        return isOnline;
    }
}
