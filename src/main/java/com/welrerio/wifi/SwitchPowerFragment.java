/*
 * Shows one power toggle for each channel of a switch with 1, 2 or 4 channels, and sends on/off
 * commands for the tapped channel. onCreateView picks the layout from the channel count of the
 * first online device. bindChannels, called from onViewCreated, reads each shown channel's name
 * and state, tints its icon white for on and gray for off, and wires taps to setChannelPower with
 * the inverse of the stored state. setChannelPower sends SwitchCommand to the local and remote
 * device lists and, on completion, updates the stored flag, the icon and each switch device's
 * channel state.
 */
package com.welrerio.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.SwitchCommand;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.BaseType.SwitchDeviceInfo;

import java.util.ArrayList;

public class SwitchPowerFragment extends BaseFragment {
    private SwitchDeviceInfo switchDevice;
    private TextView channel1Label;
    private TextView channel2Label;
    private TextView channel3Label;
    private TextView channel4Label;

    private ImageView power1Icon;
    private ImageView power2Icon;
    private ImageView power3Icon;
    private ImageView power4Icon;

    /**
     * Cached channel states used to compute the next toggle; they start true, and bindChannels
     * overwrites only the channels its layout shows.
     */
    private boolean power1On = true;
    private boolean power2On = true;
    private boolean power3On = true;
    private boolean power4On = true;

    // Icons are white when the channel is on and gray when it is off
    private void bindChannels(View rootView) {
        // Channel 1 is bound for every count, a count of 2 adds channel 2, and a count of 4 adds
        // channels 2 to 4; for any other count only channel 1 is wired.
        this.power1On = this.switchDevice.isChannel1On();
        this.channel1Label = rootView.findViewById(R.id.tv_channel1);
        this.channel1Label.setText(this.switchDevice.getChannel1Name());
        this.power1Icon = rootView.findViewById(R.id.iv_power1);
        this.power1Icon.setColorFilter(this.power1On ? Color.WHITE : Color.GRAY);
        rootView.findViewById(R.id.rl_power1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping sends the opposite of the cached state, e.g. power1On true sends off for
                // channel 1.
                SwitchPowerFragment.this.setChannelPower(1, !SwitchPowerFragment.this.power1On);
            }
        });
        if (this.switchDevice.getChannelCount() == 2) {
            this.power2On = this.switchDevice.isChannel2On();
            this.channel2Label = rootView.findViewById(R.id.tv_channel2);
            this.channel2Label.setText(this.switchDevice.getChannel2Name());
            this.power2Icon = rootView.findViewById(R.id.iv_power2);
            this.power2Icon.setColorFilter(this.power2On ? Color.WHITE : Color.GRAY);
            rootView.findViewById(R.id.rl_power2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchPowerFragment.this.setChannelPower(2, !SwitchPowerFragment.this.power2On);
                }
            });
        }
        // The 4-channel branch binds channel 2 itself because the count-2 branch does not run for
        // it.
        if (this.switchDevice.getChannelCount() == 4) {
            this.power2On = this.switchDevice.isChannel2On();
            this.power3On = this.switchDevice.isChannel3On();
            this.power4On = this.switchDevice.isChannel4On();

            this.channel2Label = rootView.findViewById(R.id.tv_channel2);
            this.channel2Label.setText(this.switchDevice.getChannel2Name());

            this.channel3Label = rootView.findViewById(R.id.tv_channel3);
            this.channel3Label.setText(this.switchDevice.getChannel3Name());

            this.channel4Label = rootView.findViewById(R.id.tv_channel4);
            this.channel4Label.setText(this.switchDevice.getChannel4Name());

            this.power2Icon = rootView.findViewById(R.id.iv_power2);
            this.power3Icon = rootView.findViewById(R.id.iv_power3);
            this.power4Icon = rootView.findViewById(R.id.iv_power4);

            this.power2Icon.setColorFilter(this.power2On ? Color.WHITE : Color.GRAY);
            this.power3Icon.setColorFilter(this.power3On ? Color.WHITE : Color.GRAY);
            this.power4Icon.setColorFilter(this.power4On ? Color.WHITE : Color.GRAY);

            rootView.findViewById(R.id.rl_power2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchPowerFragment.this.setChannelPower(2, !SwitchPowerFragment.this.power2On);
                }
            });

            rootView.findViewById(R.id.rl_power3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchPowerFragment.this.setChannelPower(3, !SwitchPowerFragment.this.power3On);
                }
            });

            rootView.findViewById(R.id.rl_power4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SwitchPowerFragment.this.setChannelPower(4, !SwitchPowerFragment.this.power4On);
                }
            });
        }
    }

    /**
     * Both device lists and the on value are captured as finals for the completion callback. The
     * cached flag and icon change only after sendCommandsAsync calls onComplete, not when the tap
     * happens.
     */
    private void setChannelPower(final int channel, final boolean on) {
        final ArrayList<BaseDeviceInfo> local = getTabActivity().getLocalDevices();
        final ArrayList<BaseDeviceInfo> remote = getTabActivity().getRemoteDevices();

        SwitchCommand localCmd = new SwitchCommand(local, channel, on);
        SwitchCommand remoteCmd = new SwitchCommand(remote, channel, on);

        getTabActivity().showLoadingWithMessage(getString(R.string.txt_Loading));
        getTabActivity().sendCommandsAsync(localCmd, remoteCmd, new ActivityBase.CompletionCallback() {

            @Override
            public void onComplete() {
                // Only channels 1 to 4 have a flag and an icon; another number changes neither but
                // still updates the devices below.
                switch (channel) {
                    case 1:
                        SwitchPowerFragment.this.power1On = on;
                        SwitchPowerFragment.this.power1Icon.setColorFilter(SwitchPowerFragment.this.power1On ? Color.WHITE : Color.GRAY);
                        break;
                    case 2:
                        SwitchPowerFragment.this.power2On = on;
                        SwitchPowerFragment.this.power2Icon.setColorFilter(SwitchPowerFragment.this.power2On ? Color.WHITE : Color.GRAY);
                        break;
                    case 3:
                        SwitchPowerFragment.this.power3On = on;
                        SwitchPowerFragment.this.power3Icon.setColorFilter(SwitchPowerFragment.this.power3On ? Color.WHITE : Color.GRAY);
                        break;
                    case 4:
                        SwitchPowerFragment.this.power4On = on;
                        SwitchPowerFragment.this.power4Icon.setColorFilter(SwitchPowerFragment.this.power4On ? Color.WHITE : Color.GRAY);
                        break;
                }
                // Each switch device in either list that has a state gets the channel just
                // switched; its other channels keep their own values.
                for (BaseDeviceInfo device : local) {
                    applyChannel(device, channel, on);
                }
                for (BaseDeviceInfo device2 : remote) {
                    applyChannel(device2, channel, on);
                }
                SwitchPowerFragment.this.getTabActivity().dismissLoading();
            }
        });
    }

    /**
     * Skips devices that are not SwitchDeviceInfo or have no state. Otherwise it builds all four
     * flags, using on for the switched channel and the current value elsewhere, and passes them to
     * both setters. Example: switching channel 3 on with state on/off/off/on gives on/off/on/on.
     */
    private static void applyChannel(BaseDeviceInfo device, int channel, boolean on) {
        if (!(device instanceof SwitchDeviceInfo) || device.getDeviceState() == null) {
            return;
        }
        SwitchDeviceInfo sw = (SwitchDeviceInfo) device;
        boolean c1 = channel == 1 ? on : sw.isChannel1On();
        boolean c2 = channel == 2 ? on : sw.isChannel2On();
        boolean c3 = channel == 3 ? on : sw.isChannel3On();
        boolean c4 = channel == 4 ? on : sw.isChannel4On();
        sw.setChannelPowers(c1, c2, c3, c4);
        sw.syncChannelPowers(c1, c2, c3, c4);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // The cast assumes the first online device is a SwitchDeviceInfo; the channel count then
        // chooses among the 1, 2 and 4 channel layouts.
        this.switchDevice = (SwitchDeviceInfo) getTabActivity().findFirstOnlineDevice();
        if (this.switchDevice.getChannelCount() == 1) {
            return inflater.inflate(R.layout.fragment_switch_power_1, null);
        }
        if (this.switchDevice.getChannelCount() == 2) {
            return inflater.inflate(R.layout.fragment_switch_power_2, null);
        }
        if (this.switchDevice.getChannelCount() == 4) {
            return inflater.inflate(R.layout.fragment_switch_power_4, null);
        }
        // Any other count closes the activity but still returns the 1-channel layout, so the
        // framework receives a view.
        getTabActivity().finish();
        return inflater.inflate(R.layout.fragment_switch_power_1, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set switchDevice, which bindChannels reads.
        bindChannels(view);
    }
}
