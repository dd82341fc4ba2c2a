package com.welrerio.wifi.WebService.Models;

/**
 * The body of addUserGroup; no caller fills it yet.
 */
public class SOAddGroup {
}
