package com.welrerio.wifi.WebService.Models;

/**
 * Binds a module to the signed-in account. opType says why ("SetUp", "OpenRemote"); securityID is
 * set only for the AES endpoint.
 */
public class SOBindModuleItem {
    public String moduleFriendlyName;
    public SOModuleItem module;
    public String opType;
    public String securityID;
}
