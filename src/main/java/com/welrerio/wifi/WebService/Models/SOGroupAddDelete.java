package com.welrerio.wifi.WebService.Models;

import java.util.List;

/**
 * Changes a group on the server: its name, and the MAC addresses to add to it and remove from it.
 */
public class SOGroupAddDelete {
    public String groupUniID;
    public String groupName;
    public List<String> addGroupDevices;
    public List<String> deleteGroupDevices;
}
