package com.welrerio.wifi;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.DeviceCommand;
import com.welrerio.wifi.COMM.Protocol.ProtocolCodec;

/**
 * Cycle tab of a switch: the switch turns on for the on time, off for the off time, and repeats
 * this for the whole time, all in seconds with tenths. Start sends the blink command
 * (ProtocolCodec.buildBlinkCommand, type 5 as FragmentUniteControl sends it) to every device,
 * local and remote.
 */
public class SwitchCycleFragment extends BaseFragment {
    private EditText onTimeEdit;
    private EditText offTimeEdit;
    private EditText totalTimeEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_switch_cycle, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onTimeEdit = view.findViewById(R.id.f_switch_cycle_etOn);
        offTimeEdit = view.findViewById(R.id.f_switch_cycle_etOff);
        totalTimeEdit = view.findViewById(R.id.f_switch_cycle_etTotal);
        view.findViewById(R.id.f_switch_cycle_btnStart).setOnClickListener(v -> startCycle());
    }

    /**
     * An empty field counts as 0; text that is not a number is refused with a toast.
     */
    private void startCycle() {
        byte[] command;
        try {
            command = ProtocolCodec.buildBlinkCommand(seconds(onTimeEdit), seconds(offTimeEdit), seconds(totalTimeEdit), 5);
        } catch (NumberFormatException e) {
            getTabActivity().showToastResource(R.string.str_cycle_invalid);
            return;
        }
        ActivityTabBase tab = getTabActivity();
        DeviceCommand remote = null;
        if (tab.getRemoteDevices().size() > 0) {
            remote = new DeviceCommand(tab.getRemoteDevices(), command);
        }
        tab.sendCommandPackage(new DeviceCommand(tab.getLocalDevices(), command), remote, false);
    }

    private static float seconds(EditText edit) {
        String text = edit.getText().toString().trim();
        return TextUtils.isEmpty(text) ? 0f : Float.parseFloat(text);
    }
}
