package com.welrerio.wifi.flutter.bean;

/**
 * A device's connection as the Flutter control pages show it. Flutter receives getValue().
 */
public enum ConnectionStatus {
    OffLine(0),
    OnlineLocal(1),
    OnLineRemote(2);

    private final long value;

    ConnectionStatus(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
