/*
 * Holds the MQTT broker credentials and settings that Gson fills from JSON. The ssl key maps to
 * useSSL, and the other keys match the field names. equals and hashCode cover the same five
 * fields, so two instances with the same values compare equal. MqttClientProxy relies on this to
 * skip republishing unchanged info, and it reads the server field as host:port.
 */
package com.welrerio.wifi.COMM.mqtt;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

@Keep
public class MQTTLoginInfo {
	private String mqttName;
	private String mqttPassword;
	private String mqttServer;
	private String topicUuid;
	@SerializedName("ssl")
	private boolean useSSL;

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;

		if (other == null || getClass() != other.getClass())
			return false;

		MQTTLoginInfo that = (MQTTLoginInfo) other;

		return useSSL == that.useSSL 
				&& Objects.equals(mqttServer, that.mqttServer)
				&& Objects.equals(mqttName, that.mqttName) 
				&& Objects.equals(mqttPassword, that.mqttPassword) 
				&& Objects.equals(topicUuid, that.topicUuid);
	}

	public String getMqttName() {
		return mqttName;
	}

	public String getMqttPassowrd() {
		return mqttPassword;
	}

	public String getMqttServer() {
		return mqttServer;
	}

	public String getTopicUuid() {
		return topicUuid;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mqttServer, useSSL, mqttName, mqttPassword, topicUuid);
	}

	public boolean isUseSSL() {
		return useSSL;
	}

	public void setMqttName(String mqttName) {
		this.mqttName = mqttName;
	}

	public void setMqttPassowrd(String mqttPassowrd) {
		this.mqttPassword = mqttPassowrd;
	}

	public void setMqttServer(String mqttServer) {
		this.mqttServer = mqttServer;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}
}
