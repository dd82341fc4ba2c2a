package com.welrerio.wifi.WebService.Models;

/**
 * The server's answer to a membership check; no caller reads it yet.
 */
public class SOVipStatusInfo {
}
