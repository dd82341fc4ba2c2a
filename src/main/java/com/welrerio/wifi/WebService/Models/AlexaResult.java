package com.welrerio.wifi.WebService.Models;

/**
 * What the Alexa authorization page hands back to the app: the code to check with the server, the
 * state the request was started with, or an error such as "access_denied".
 */
public class AlexaResult {
    public String code;
    public String state;
    public String error;
}
