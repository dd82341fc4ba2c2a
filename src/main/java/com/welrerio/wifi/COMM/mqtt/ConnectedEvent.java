/*
 * Event payload telling observers a connection came up, and whether it was the first.
 */
package com.welrerio.wifi.COMM.mqtt;

public class ConnectedEvent {
	private boolean firstConnected;

	public ConnectedEvent(boolean firstConnected) {
		this.firstConnected = firstConnected;
	}

	public boolean getFirstConnected() {
		return firstConnected;
	}
}
