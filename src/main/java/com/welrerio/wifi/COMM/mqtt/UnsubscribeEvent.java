/*
 * Empty marker payload posted to observers on an unsubscribe callback.
 */
package com.welrerio.wifi.COMM.mqtt;

public class UnsubscribeEvent {
	public UnsubscribeEvent() {
	}
}
