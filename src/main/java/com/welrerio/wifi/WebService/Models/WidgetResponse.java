package com.welrerio.wifi.WebService.Models;

import java.util.List;

/**
 * The answer to running a group or scene from the server: the MAC addresses that took the command,
 * and a message when some did not.
 */
public class WidgetResponse {
    public List<String> allow;
    public String errorInfo;
}
