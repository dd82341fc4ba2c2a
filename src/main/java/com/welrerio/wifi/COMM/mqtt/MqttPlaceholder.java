/*
 * Empty class with a no-argument constructor and no state.
 */
package com.welrerio.wifi.COMM.mqtt;

public class MqttPlaceholder {

    public MqttPlaceholder() {

    }
}
