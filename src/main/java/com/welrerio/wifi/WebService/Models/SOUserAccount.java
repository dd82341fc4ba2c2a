package com.welrerio.wifi.WebService.Models;

/**
 * An account a device is bound to; bindedUniID identifies the binding, userName the account.
 */
public class SOUserAccount {
    public String bindedUniID;
    public String userName;
}
