package com.welrerio.wifi.COMM.mqtt;

/**
 * Posted with its tag when a managed client reports onReceive; holds the topic and the UTF-8
 * payload of the message.
 */
public class ReceiveMessage {
	private String topic;
	private String payload;

	public ReceiveMessage(String topic, String payload) {
		this.topic = topic;
		this.payload = payload;
	}

	/**
	 * Shown as is by observers, so it names the topic and the payload.
	 */
	@Override
	public String toString() {
		return topic + ": " + payload;
	}
}
