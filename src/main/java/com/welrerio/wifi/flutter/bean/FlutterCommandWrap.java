/*
 * Builds one device command from a Flutter CommInfo message: the hex payload decoded to bytes, the
 * expected reply count, the immediate flag, and an optional channel matched by enum name.
 */
package com.welrerio.wifi.flutter.bean;

import common.utils.hex.HexUtil;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.plugin.send_command.generate.ControlMessages;

public class FlutterCommandWrap {

    private static final String PARAM_CMD_HEX = "hex";
    private static final String PARAM_CMD_RESPONSE_COUNT = "responseCount";
    private BaseDeviceInfo deviceInfo;
    private byte[] data;
    private int responseCount;
    private boolean isImmediately;
    private CommunicationChannels channel;//发送通道 如果不为null则使用指定通道发送,否则根据设备当前在线通道发送.


    public FlutterCommandWrap(BaseDeviceInfo deviceInfo, ControlMessages.CommInfo commInfo) {
        this.deviceInfo = deviceInfo;
        this.isImmediately = commInfo.getIsImmediately();
        // The count is parsed as a double and then truncated, so "2.0" becomes 2; a missing value
        // gives 0, meaning no reply is expected.
        Object responseObj = commInfo.getCmd().get(PARAM_CMD_RESPONSE_COUNT);
        this.responseCount = responseObj == null ? 0 : (int) Double.parseDouble(responseObj.toString());
        Object cmdHex = commInfo.getCmd().get(PARAM_CMD_HEX);
        // Without a hex entry, data stays null, and the sender logs and skips the command.
        if (cmdHex != null)
            this.data = HexUtil.hexToBytes((String) cmdHex);

        // The match is exact and case-sensitive; an unknown or null name leaves channel null.
        for (CommunicationChannels channels : CommunicationChannels.values()) {
            if (channels.name().equals(commInfo.getCommunicationChannel())) {
                this.channel = channels;
                break;
            }
        }
    }


    public boolean isImmediately() {
        return isImmediately;
    }

    public int getResponseCount() {
        return responseCount;
    }

    public BaseDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public byte[] getData() {
        return data;
    }

    public CommunicationChannels getChannel() {
        return channel;
    }


}
