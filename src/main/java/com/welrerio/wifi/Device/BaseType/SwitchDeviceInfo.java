package com.welrerio.wifi.Device.BaseType;

import android.app.Activity;

import com.welrerio.wifi.ActivityTabForSwitch;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceState;
import com.welrerio.wifi.Device.DeviceState2Switch;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

/**
 * A switch with one, two or four channels, each switched on and off by itself.
 */
public abstract class SwitchDeviceInfo extends BaseDeviceInfo {
    private final boolean[] channels = new boolean[4];

    protected SwitchDeviceInfo(int deviceType) {
        super(deviceType);
    }

    /**
     * 1, 2 or 4.
     */
    public abstract int getChannelCount();

    @Override
    public Class<? extends Activity> getControlActivityClass() {
        return ActivityTabForSwitch.class;
    }

    /**
     * The label of channel 1 on the power tab.
     */
    public String getChannel1Name() {
        return "CH1";
    }

    public String getChannel2Name() {
        return "CH2";
    }

    public String getChannel3Name() {
        return "CH3";
    }

    public String getChannel4Name() {
        return "CH4";
    }

    /**
     * No scene actions besides off and on.
     */
    @Override
    public ArrayList<ListValueItem> getSceneActionItems() {
        return new ArrayList<>();
    }

    public boolean isChannel1On() {
        return channels[0];
    }

    public boolean isChannel2On() {
        return channels[1];
    }

    public boolean isChannel3On() {
        return channels[2];
    }

    public boolean isChannel4On() {
        return channels[3];
    }

    /**
     * A state the switch reported gives the power of its channels as values 1 to 4, 0x23 on.
     */
    @Override
    public void setDeviceState(DeviceState deviceState) {
        super.setDeviceState(deviceState);
        if (deviceState != null && !(deviceState instanceof DeviceState2Switch)) {
            setChannelPowers(deviceState.value1 == 0x23, deviceState.value2 == 0x23, deviceState.value3 == 0x23,
                    deviceState.value4 == 0x23);
        }
    }

    public void setChannelPowers(boolean channel1, boolean channel2, boolean channel3, boolean channel4) {
        channels[0] = channel1;
        channels[1] = channel2;
        channels[2] = channel3;
        channels[3] = channel4;
    }

    /**
     * Replaces the kept state with a switch state of these channels, so the device counts as on
     * while any of them is on.
     */
    public void syncChannelPowers(boolean channel1, boolean channel2, boolean channel3, boolean channel4) {
        DeviceState2Switch state = new DeviceState2Switch(DeviceState.StateDataFromType.InitEmpty);
        state.setChannels(channel1, channel2, channel3, channel4);
        setDeviceState(state);
    }
}
