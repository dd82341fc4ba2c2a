package com.welrerio.wifi.COMM.mqtt;

/**
 * Posted with its tag when a managed client reports onSubscribe; carries nothing.
 */
public class SubscribeEvent {
	public SubscribeEvent() {
	}
}
