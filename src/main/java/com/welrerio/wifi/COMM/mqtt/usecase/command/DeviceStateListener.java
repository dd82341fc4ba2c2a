/*
 * Callback for device online and state uploads received over MQTT.
 */
package com.welrerio.wifi.COMM.mqtt.usecase.command;

public interface DeviceStateListener {
    void onDeviceStateUpload(MqttDeviceStateUpload upload);
}
