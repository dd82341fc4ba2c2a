/*
 * Turns the wheel colour and the brightness bar into one scaled RGB value and sends it as a colour
 * package. The field color keeps the last wheel colour, and sendColor scales it by the bar's
 * current position each time, so both controls always send the combined result. Sending also
 * updates the colour stored on the devices.
 */
package com.welrerio.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.CommandPackageColor;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.view.HSVColorWheel;
import com.welrerio.wifi.view.RGBView;

import common.util.color.ColorMath;

/**
 * Colour tab of the colour screen: a colour wheel and a brightness bar. While the finger moves,
 * the colour goes to the devices on the LAN or BLE; when it is lifted, also through the server.
 */
public class ColorFragment extends BaseFragment {
    private HSVColorWheel colorWheel;
    private SeekBar brightnessBar;
    private TextView brightnessText;
    private RGBView preview;
    /**
     * The wheel is set to this colour before its listener is attached.
     */
    private int color = Color.RED;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_color, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        colorWheel = view.findViewById(R.id.f_color_wheel);
        brightnessBar = view.findViewById(R.id.f_color_sbBrightness);
        brightnessText = view.findViewById(R.id.f_color_tvBrightness);
        preview = view.findViewById(R.id.f_color_preview);
        colorWheel.setColor(color);
        colorWheel.setListener((picked, fromUser) -> {
            // The stored colour follows every wheel change, also changes made from code, but only
            // user moves send.
            color = picked;
            if (fromUser) {
                sendColor(false);
            }
        });
        // A tap on the preview sends the colour through the server as well.
        preview.setOnClickListener(v -> sendColor(true));
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change of the bar, also those from code.
                brightnessText.setText(progress + "%");
                if (fromUser) {
                    sendColor(false);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Lifting resends the local package with the final colour, plus the server package
                // when remote devices are listed.
                sendColor(true);
            }
        });
        brightnessText.setText(brightnessBar.getProgress() + "%");
        // Shows the initial colour in the preview without sending anything.
        showColor(scaledColor());
    }

    /**
     * The picked colour at the bar's brightness, which is at least 1 % so the light stays on.
     */
    private int scaledColor() {
        // The bar at 0 gives the factor 1 / 100f = 0.01; at 80 it gives 0.8.
        return ColorMath.scaleBrightness(color, Math.max(1, brightnessBar.getProgress()) / 100f);
    }

    private void showColor(int rgb) {
        preview.setRgb(Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    private void sendColor(boolean immediately) {
        int rgb = scaledColor();
        showColor(rgb);
        ActivityTabBase tab = getTabActivity();
        CommandPackageColor remote = null;
        // The server package is built only on the immediate path and only when remote devices
        // exist; otherwise null is passed.
        if (immediately && tab.getRemoteDevices().size() > 0) {
            remote = new CommandPackageColor(tab.getRemoteDevices(), rgb);
        }
        tab.sendCommandPackage(new CommandPackageColor(tab.getLocalDevices(), rgb), remote, false);
        // Stored colours change on every call for local devices, but for remote ones only when
        // their package was built.
        for (BaseDeviceInfo device : tab.getLocalDevices()) {
            device.setColor(rgb);
        }
        if (remote != null) {
            for (BaseDeviceInfo device : tab.getRemoteDevices()) {
                device.setColor(rgb);
            }
        }
    }
}
