package com.welrerio.wifi.bug;

import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;

import welrerio.wifi.library.model.Module;

/**
 * What is known about a device setup attempt, collected across the setup screens (it travels
 * between them as the "ConnectionError" extra) and attached to error reports.
 */
public class ConnectRemoteErrorBean implements Serializable {
    public String ssid;
    public String account;
    public String userId;
    public String serverArea;
    public String moduleIp;
    /**
     * The module found on the device's access point.
     */
    public Module module;
    /**
     * The module's raw reply to the remote state query.
     */
    public String moduleResponse;
    /**
     * The capabilities of the router network chosen for the device.
     */
    public String capabilities;
    /**
     * All devices the app knew when the setup started.
     */
    public ArrayList<BaseDeviceInfo> deviceModules;
}
