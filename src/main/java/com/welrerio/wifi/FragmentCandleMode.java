/*
 * Shows a candle tab whose one button opens a CandlePopup; on confirm, the chosen values are
 * packed by ProtocolCodec.buildCandleCommand into a single command for the tab activity's devices.
 * The popup's candle type comes from the first device, or CANDLE_SUPPORTED_TYPE_NONE when the list
 * is empty. The same bytes go out as a local DeviceCommand and, only when remote devices exist, a
 * remote one, both passed together to sendCommandPackage.
 */
package com.welrerio.wifi;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceCommand;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.enums.CandleSupportedType;
import com.welrerio.wifi.UserControl.CandlePopup;

import java.util.ArrayList;

/**
 * Candle tab: the button opens the candle settings, and confirming them sends the candle effect
 * (ProtocolCodec.buildCandleCommand) to every device, local and remote.
 */
public class FragmentCandleMode extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_candle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The clicked button is passed to showCandleSettings and becomes the anchor the popup is
        // shown against.
        view.findViewById(R.id.f_candle_btnSet).setOnClickListener(this::showCandleSettings);
    }

    /**
     * The candle type offered is that of the screen's first device.
     */
    private void showCandleSettings(View anchor) {
        ArrayList<BaseDeviceInfo> devices = getTabActivity().getDevices();
        CandleSupportedType type = devices.isEmpty() ? CandleSupportedType.CANDLE_SUPPORTED_TYPE_NONE
                : devices.get(0).getCandleSupportedType();
        new CandlePopup(getActivity(), type) {
            @Override
            public void onCandleConfirmed(int candleType, int seconds, int mode, int color, boolean rgb, int value) {
                // In RGB mode, value is a packed colour split into its red, green and blue bytes;
                // for example, 0xFF8000 gives 255, 128 and 0. Otherwise value itself fills the
                // first slot and the other two are 0.
                if (rgb) {
                    sendCandle(ProtocolCodec.buildCandleCommand(true, Color.red(value), Color.green(value),
                            Color.blue(value), color, mode, seconds));
                } else {
                    sendCandle(ProtocolCodec.buildCandleCommand(false, value, 0, 0, color, mode, seconds));
                }
            }
        }.showPopup(anchor);
    }

    private void sendCandle(byte[] command) {
        ActivityTabBase tab = getTabActivity();
        // Stays null when there are no remote devices, so no remote command is built; the local
        // command is built even if the local list is empty.
        DeviceCommand remote = null;
        if (tab.getRemoteDevices().size() > 0) {
            remote = new DeviceCommand(tab.getRemoteDevices(), command);
        }
        tab.sendCommandPackage(new DeviceCommand(tab.getLocalDevices(), command), remote, false);
    }
}
