package com.welrerio.wifi.WebService.Models;

/**
 * The installed app, as sent for an app version check.
 */
public class SoAppUpdateDetail {
    public int buildVersion;
    public String version;
    public String fromApp;
    public String systemType;
}
