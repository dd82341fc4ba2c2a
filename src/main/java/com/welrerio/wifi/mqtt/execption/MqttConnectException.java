package com.welrerio.wifi.mqtt.execption;

/**
 * Wraps the error of a failed connect, so that a listener can tell it apart from publish and
 * subscribe errors, which arrive unwrapped.
 */
public class MqttConnectException extends Exception {

    public MqttConnectException(Throwable cause) {
        super(cause);
    }
}
