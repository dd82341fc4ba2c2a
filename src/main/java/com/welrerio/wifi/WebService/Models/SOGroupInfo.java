package com.welrerio.wifi.WebService.Models;

import java.util.Date;
import java.util.List;

/**
 * A group as the server keeps it, with its devices.
 */
public class SOGroupInfo {
    public String uniID;
    public String groupName;
    public boolean expanded;
    public Date recDate;
    public List<SOGroupDevices> userGroupDevices;
}
