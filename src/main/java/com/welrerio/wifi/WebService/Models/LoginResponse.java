package com.welrerio.wifi.WebService.Models;

/**
 * The signed-in account as the server returns it on login; kept in AppSettings until logout.
 */
public class LoginResponse {
    public String userUniID;
    public String userName;
    public String userEmail;
    public String token;
    public String serverCode;
    public String serverName;
    public String webPathOta;
}
