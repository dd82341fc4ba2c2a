package com.welrerio.wifi.bug;

/**
 * Posted to the crash report when a device's remote access fails; the message is the report
 * itself.
 */
public class ConnectRemoteException extends Exception {

    public ConnectRemoteException(String message) {
        super(message);
    }
}
