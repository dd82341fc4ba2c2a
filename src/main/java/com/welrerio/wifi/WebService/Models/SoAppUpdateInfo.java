package com.welrerio.wifi.WebService.Models;

/**
 * The answer to an app version check: status 0 is up to date, 1, 2 and 9 offer a newer version
 * described in content.
 */
public class SoAppUpdateInfo {
    public int status;
    public String content;
}
