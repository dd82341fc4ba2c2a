package com.welrerio.wifi.WebService.Models;

/**
 * A device bound to the account: what the app sends when binding it, and what the server reports
 * of it (online, and the router and address it last reported). Offsets are in seconds.
 */
public class SOModuleItem {
    public String macAddress;
    public String moduleID;
    public int deviceType;
    public int ledVersionNum;
    public String firmwareVer;
    public String deviceName;
    public String timeZoneID;
    public int dstOffset;
    public int rawOffset;
    public boolean isOnline;
    public String localIP;
    public String routerSSID;
    public int routerRssi;
}
