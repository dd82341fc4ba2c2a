/*
 * Empty marker payload posted to observers when an MQTT connection drops.
 */
package com.welrerio.wifi.COMM.mqtt;

public class DisconnectEvent {
	public DisconnectEvent() {
	}
}
