package com.welrerio.wifi.WebService.Models;

/**
 * The server's permit for one firmware upgrade: its record id, the check code for the device and
 * the new version and module id.
 */
public class SOOTACheckCode {
    public String uniID;
    public String checkCode;
    public String firmwareVerStr_New;
    public String moduleID_New;
}
