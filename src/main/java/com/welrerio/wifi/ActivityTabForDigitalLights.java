/*
 * Hosts one tab holding a DigitalLightsFragment and turns mode choices into six-byte commands for
 * the devices. setupTabs builds that only fragment and registers it as a tab. The options menu
 * forwards its settings item to the fragment. sendModeCommand and sendModeArgCommand each build a
 * payload and pass sendCommandPackage one command for the local devices and, when asked and
 * available, one for the remote devices.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceCommand;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

public class ActivityTabForDigitalLights extends ActivityTabBase {
    private ArrayList<Fragment> fragments2;

    /**
     * Byte 1 carries the mode cut to its low eight bits, so a mode of 300 is sent as 44. The other
     * leading bytes are fixed.
     */
    private byte[] buildModeCommand(int mode) {
        byte[] payload = new byte[6];
        payload[0] = 49;
        payload[1] = (byte) mode;
        payload[2] = 0;
        payload[3] = -16;
        payload[4] = 15;
        // last byte is the checksum over the first five
        payload[5] = ProtocolCodec.checksum(payload, 5);
        return payload;
    }

    /**
     * Same layout as buildModeCommand, but byte 2 carries arg instead of 0 and byte 3 holds a
     * different fixed value. Both values are truncated to eight bits before the checksum over
     * bytes 0 to 4 is taken.
     */
    private byte[] buildModeArgCommand(int mode, int arg) {
        byte[] payload = new byte[6];
        payload[0] = 49;
        payload[1] = (byte) mode;
        payload[2] = (byte) arg;
        payload[3] = -1;
        payload[4] = 15;
        payload[5] = ProtocolCodec.checksum(payload, 5);
        return payload;
    }

    @Override
    protected void setupTabs(Bundle savedInstanceState) {
        this.fragments2 = new ArrayList<>();
        Bundle args = new Bundle();
        Fragment digitalLightsFragment = new DigitalLightsFragment();
        digitalLightsFragment.setArguments(args);
        this.fragments2.add(digitalLightsFragment);
        // addTab receives the list size, 1 here, rather than a tab index.
        addTab(this.fragments2.size(), R.string.tab_name_colors, R.drawable.sel_img_tab_color, digitalLightsFragment);
    }

    @Override // com.welrerio.wifi.ActivityTabBase
    protected void onPowerStateChanged(boolean power) {
    }

    public void sendModeCommand(int mode, boolean sendToGroup) {
        byte[] command = buildModeCommand(mode);
        ArrayList<BaseDeviceInfo> localDevices = getLocalDevices();
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();
        DeviceCommand deviceCommand = null;
        DeviceCommand deviceCommand2 = new DeviceCommand(localDevices, command);
        // Local devices always get the command. Remote devices get a second command only when
        // sendToGroup is set and at least one remote device exists; otherwise null is passed in
        // its place.
        if (sendToGroup && remoteDevices.size() > 0) {
            deviceCommand = new DeviceCommand(remoteDevices, command);
        }
        sendCommandPackage(deviceCommand2, deviceCommand, false);
    }

    /**
     * Differs from sendModeCommand only in the payload builder and in passing true as the last
     * argument of sendCommandPackage.
     */
    public void sendModeArgCommand(int mode, int arg, boolean sendToGroup) {
        byte[] command = buildModeArgCommand(mode, arg);
        ArrayList<BaseDeviceInfo> localDevices = getLocalDevices();
        ArrayList<BaseDeviceInfo> remoteDevices = getRemoteDevices();
        DeviceCommand deviceCommand = null;
        DeviceCommand deviceCommand2 = new DeviceCommand(localDevices, command);
        if (sendToGroup && remoteDevices.size() > 0) {
            deviceCommand = new DeviceCommand(remoteDevices, command);
        }
        sendCommandPackage(deviceCommand2, deviceCommand, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // fragments2 is only filled in setupTabs, so this line needs that method to have run
        // during super.onCreate.
        this.fragments2.get(0).setUserVisibleHint(false);
    }

    @Override
    protected void updateMenuState() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_digital_lights, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The settings item goes to the fragment at index 0. setupTabs always puts a
        // DigitalLightsFragment there, so the cast holds.
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        } else if (i == R.id.menu_digital_lights_setting) {
            ((DigitalLightsFragment) this.fragments2.get(0)).openSettings();
        }
        // Every item other than home, including the settings item, also reaches the superclass
        // handler.
        return super.onOptionsItemSelected(item);
    }
}
