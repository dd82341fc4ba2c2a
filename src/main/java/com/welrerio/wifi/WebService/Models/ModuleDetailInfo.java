package com.welrerio.wifi.WebService.Models;

import java.io.Serializable;

/**
 * A device's module and firmware, as sent for a firmware check and passed to the OTA screens.
 */
public class ModuleDetailInfo implements Serializable {
    public int deviceType;
    public String moduleType;
    public String firmwareVer;
    public int firmwareVerNum;
    public int ledVersionNum;

    /**
     * The firmware a check offered for this device and module type.
     */
    public static ModuleDetailInfo fromDeviceInfo(int deviceType, String moduleType, SOUpdateInfo updateInfo) {
        ModuleDetailInfo info = new ModuleDetailInfo();
        info.deviceType = deviceType;
        info.moduleType = moduleType;
        info.firmwareVer = updateInfo.firmwareVerStr_New;
        info.firmwareVerNum = updateInfo.firmwareVerNum_New;
        info.ledVersionNum = updateInfo.ledversionNum_New;
        return info;
    }

    /**
     * The version name without the firmware number, e.g. firmwareVer "ABC_01" and LED version 3
     * give "ABC.v3"; callers append "." and a firmware number.
     */
    @Override
    public String toString() {
        String name = firmwareVer == null ? "" : firmwareVer.split("_")[0];
        return name + ".v" + ledVersionNum;
    }
}
