package com.welrerio.wifi.bug;

/**
 * The device state sent as JSON with a ConnectRemoteException. connectionStatus is the local and
 * remoteStatus the remote connection status value.
 */
public class RemoteDeviceReport {
    public String macAddress;
    public String moduleId;
    public int ledVersionNum;
    public int deviceType;
    public String ipAddress;
    public int connectionStatus;
    public int remoteStatus;
}
