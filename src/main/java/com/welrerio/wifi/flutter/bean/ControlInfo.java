package com.welrerio.wifi.flutter.bean;

import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

import java.util.List;

/**
 * What a Flutter control page controls, sent as JSON in its route parameters: a device or a group
 * (controlId, its MAC or group id; exeType an ExeType name), whether the whole group is selected,
 * its devices, and the CommunicationChannels names to try, preferred ones first, then the
 * fallbacks.
 */
public class ControlInfo {
    private String controlId;
    private String name;
    private String exeType;
    private boolean isAll;
    private List<ControlMessages.DeviceAgreementBean> devices;
    private List<String> preferenceChannels;
    private List<String> fallbackChannels;

    public ControlInfo(String controlId, String name, String exeType, boolean isAll,
                       List<ControlMessages.DeviceAgreementBean> devices,
                       List<String> preferenceChannels, List<String> fallbackChannels) {
        this.controlId = controlId;
        this.name = name;
        this.exeType = exeType;
        this.isAll = isAll;
        this.devices = devices;
        this.preferenceChannels = preferenceChannels;
        this.fallbackChannels = fallbackChannels;
    }

    /**
     * The same names as CommInfo's exeType.
     */
    public enum ExeType {
        DEVICE,
        GROUP
    }
}
