/*
 * Empty marker payload posted to observers when an MQTT connection fails.
 */
package com.welrerio.wifi.COMM.mqtt;

public class FailureEvent {
	public FailureEvent() {
	}
}
