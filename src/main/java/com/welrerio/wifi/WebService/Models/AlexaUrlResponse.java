package com.welrerio.wifi.WebService.Models;

/**
 * Whether the account is already linked to the Alexa skill, and the pages and state to link it.
 */
public class AlexaUrlResponse {
    public boolean bind;
    public String appLinkUrl;
    public String webLinkUrl;
    public String skillName;
    public String state;
}
