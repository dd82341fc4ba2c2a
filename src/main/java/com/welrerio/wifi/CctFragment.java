/*
 * Turns the two controls into a warm and a cool level, each from 0 to 255, and sends them as one
 * warm-cold package. Both controls go through sendWhites, which recomputes both levels from the
 * current positions of both controls, so the last positions decide what is sent and shown. Sending
 * also updates the levels stored on the devices.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.CommandPackageWarmCold;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.view.CCTTemperatureView;

import java.util.ArrayList;

/**
 * Colour temperature tab of a bulb: the temperature bar sets the cool share of the white, the
 * brightness bar its level. While the finger moves, the whites go to the devices on the LAN or
 * BLE; when it is lifted, also through the server.
 */
public class CctFragment extends BaseFragment {
    private CCTTemperatureView temperatureView;
    private SeekBar brightnessBar;
    private TextView valueText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cct, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        temperatureView = view.findViewById(R.id.f_cct_temperatureView);
        brightnessBar = view.findViewById(R.id.f_cct_sbBrightness);
        valueText = view.findViewById(R.id.f_cct_tvValue);
        // Only moves made by the user send; changes set from code are ignored here.
        temperatureView.setOnTemperatureListener((temperature, fromUser) -> {
            if (fromUser) {
                sendWhites(false);
            }
        });
        // A tap on the temperature view takes the same path as lifting the finger, so it also
        // sends through the server.
        temperatureView.setOnClickListener(v -> sendWhites(true));
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    sendWhites(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Lifting sends the local package again with the final levels, plus the server
                // package when remote devices are listed.
                sendWhites(true);
            }
        });
        // Shows the levels of the initial positions without sending anything.
        showValues(warmLevel(), coolLevel());
    }

    private int warmLevel() {
        // With temperature 0.3 and brightness 80 this gives round(0.7 * 80 / 100 * 255) = 143, and
        // coolLevel gives round(0.3 * 80 / 100 * 255) = 61; together they come to about the
        // brightness share of 255, here 204.
        return Math.round((1 - temperatureView.getTemperature()) * brightnessBar.getProgress() / 100f * 255);
    }

    private int coolLevel() {
        return Math.round(temperatureView.getTemperature() * brightnessBar.getProgress() / 100f * 255);
    }

    /**
     * "W:56% C:24%" for warm 143 and cool 61.
     */
    private void showValues(int warm, int cool) {
        valueText.setText("W:" + Math.round(warm / 255f * 100) + "% C:" + Math.round(cool / 255f * 100) + "%");
    }

    private void sendWhites(boolean immediately) {
        int warm = warmLevel();
        int cool = coolLevel();
        showValues(warm, cool);
        ActivityTabBase tab = getTabActivity();
        ArrayList<BaseDeviceInfo> remoteDevices = tab.getRemoteDevices();
        CommandPackageWarmCold remote = null;
        // The server package is built only on the immediate path and only when remote devices
        // exist; otherwise null is passed as the remote package.
        if (immediately && remoteDevices.size() > 0) {
            remote = new CommandPackageWarmCold(remoteDevices, warm, cool);
        }
        tab.sendCommandPackage(new CommandPackageWarmCold(tab.getLocalDevices(), warm, cool), remote, false);
        // Stored levels change on every call for local devices, but for remote ones only when
        // their package was built.
        for (BaseDeviceInfo device : tab.getLocalDevices()) {
            device.setWarmCold(warm, cool);
        }
        if (remote != null) {
            for (BaseDeviceInfo device : remoteDevices) {
                device.setWarmCold(warm, cool);
            }
        }
    }
}
