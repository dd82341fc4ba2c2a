/*
 * One percent bar that sets a white level on the devices chosen in the tab activity. Each user
 * move sends a local command. Release sends once more and, if the tab has remote devices, a remote
 * command too. After each send, the level is stored on every device it went to. A subclass can
 * override getTitleRes, buildCommand and keepLevel to drive a different level with the same bar
 * and send logic.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.CommandPackageWarmWhite;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;

/**
 * Warm white tab: one bar for the warm white level. While the finger moves, the level goes to the
 * devices on the LAN or BLE; when it is lifted, also through the server.
 */
public class WarmFragment extends BaseFragment {
    private SeekBar levelBar;
    private TextView levelText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_white_level, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.f_white_level_tvTitle)).setText(getTitleRes());
        levelBar = view.findViewById(R.id.f_white_level_sbLevel);
        levelText = view.findViewById(R.id.f_white_level_tvLevel);
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, but only user moves send a command, so setting
                // the bar in code does not reach the devices.
                levelText.setText(progress + "%");
                if (fromUser) {
                    sendLevel(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Release always sends, even without a move, and is the only point where the
                // remote path is used.
                sendLevel(true);
            }
        });
        // Sets the label for the starting progress, since the listener only runs on change.
        levelText.setText(levelBar.getProgress() + "%");
    }

    protected int getTitleRes() {
        return R.string.tab_name_warm;
    }

    protected CommandPackage buildCommand(ArrayList<BaseDeviceInfo> devices, int level) {
        return new CommandPackageWarmWhite(devices, level);
    }

    /**
     * Keeps the level sent, so the lists show it before the device reports it.
     */
    protected void keepLevel(BaseDeviceInfo device, int level) {
        device.setWarmWhite(level);
    }

    private void sendLevel(boolean immediately) {
        // Converts percent to 0..255: 50 gives 0.5 × 255 = 127.5, rounded to 128.
        int level = Math.round(levelBar.getProgress() / 100f * 255);
        ActivityTabBase tab = getTabActivity();
        ArrayList<BaseDeviceInfo> remoteDevices = tab.getRemoteDevices();
        CommandPackage remote = null;
        // The remote command is built only on release and only when there are remote devices;
        // otherwise null goes as the remote argument.
        if (immediately && remoteDevices.size() > 0) {
            remote = buildCommand(remoteDevices, level);
        }
        // The local command goes on every call, including the release that also sends the remote
        // one.
        tab.sendCommandPackage(buildCommand(tab.getLocalDevices(), level), remote, false);
        // Levels are stored only on devices a command went to; remote devices are updated only
        // when remote was built.
        for (BaseDeviceInfo device : tab.getLocalDevices()) {
            keepLevel(device, level);
        }
        if (remote != null) {
            for (BaseDeviceInfo device : remoteDevices) {
                keepLevel(device, level);
            }
        }
    }
}
