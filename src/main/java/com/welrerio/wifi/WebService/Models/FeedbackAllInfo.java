package com.welrerio.wifi.WebService.Models;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the feedback page receives: the user, the app and phone, and one entry per device.
 */
public class FeedbackAllInfo {
    public List<FeedbackDeviceInfo> feedbackList = new ArrayList<>();
    public String userName;
    public String token;
    public String appVer;
    public String ssid;
    public int buildVersion;
    public String log;
    public boolean localModeUsed;
    public String buglyDeviceId;
    public String timeZone;
}
