package com.welrerio.wifi.WebService.Models;

/**
 * The server's answer to a firmware check: whether a newer firmware exists, its version and
 * notes, and how long the upgrade may take.
 */
public class SOUpdateInfo {
    public boolean hasNewVersion;
    public int status;
    public String content;
    public String firmwareVerStr_New;
    public int firmwareVerNum_New;
    public int ledversionNum_New;
    public int timeoutSeconds;
}
