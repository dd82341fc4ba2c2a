/*
 * Lists the built-in modes for the primary device's kind and sends the tapped mode, at the speed
 * bar's value, as one command per device group. onViewCreated decides the kind once, fills modes
 * and the list in the same order and wires the list and the bar. A tap goes to runMode, which
 * builds a local command and, when there are remote devices, a second one through buildCommand.
 * Then it records the mode on each device of the screen.
 */
package com.welrerio.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.COMM.Protocol.CommandPackage;
import com.welrerio.wifi.COMM.Protocol.CommandPackageBuiltInMode;
import com.welrerio.wifi.COMM.Protocol.CommandPackageSymphonyMode;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.Type.ChristmasLight_0x10;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.database.ChristmasModes;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.database.SymphonyIcTypes;

import java.util.ArrayList;

/**
 * Scenes tab: the built-in modes of the screen's devices, as the scene editor lists them
 * (symphony strips, Christmas lights, other controllers), with a speed bar. Tapping a mode runs it
 * at that speed on every device, local and remote.
 */
public class SceneFragment extends BaseFragment {
    /**
     * Set in onViewCreated in the same order as the adapter's names, so a list position indexes it
     * directly.
     */
    private ArrayList<ListValueItem> modes;
    private SeekBar speedBar;
    private TextView speedText;
    /**
     * Decided once in onViewCreated from the primary device; buildCommand reads it to choose the
     * command type, so it must be set before any tap.
     */
    private boolean symphony;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scene, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        speedBar = view.findViewById(R.id.f_scene_sbSpeed);
        speedText = view.findViewById(R.id.f_scene_tvSpeed);
        ListView listView = view.findViewById(R.id.f_scene_lvModes);
        // A null primary device fails both checks below (instanceof is false for null), so it gets
        // the generic DeviceNameStore list.
        BaseDeviceInfo device = BaseDeviceInfo.pickPrimary(getTabActivity().getDevices());
        symphony = device != null && device.isSymphony();
        if (symphony) {
            modes = SymphonyIcTypes.getModeItems(getActivity());
        } else if (device instanceof ChristmasLight_0x10) {
            modes = ChristmasModes.getModeItems(getActivity());
        } else {
            modes = DeviceNameStore.getModeItems(getActivity());
        }
        ArrayList<String> names = new ArrayList<>();
        for (ListValueItem item : modes) {
            names.add(item.name);
        }
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        // The position matches modes because names was filled from it in the same order.
        listView.setOnItemClickListener((parent, v, position, id) -> runMode(modes.get(position).value));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                speedText.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The listener fires only on later changes, so the label is set once here for the bar's
        // starting value.
        speedText.setText(speedBar.getProgress() + "%");
    }

    private CommandPackage buildCommand(ArrayList<BaseDeviceInfo> devices, int mode) {
        if (symphony) {
            // Symphony commands take the raw progress as an int, while built-in modes take it as a
            // fraction: progress 50 gives 0.5f.
            return new CommandPackageSymphonyMode(devices, mode, 0, speedBar.getProgress());
        }
        return new CommandPackageBuiltInMode(devices, mode, speedBar.getProgress() / 100f);
    }

    private void runMode(int mode) {
        ActivityTabBase tab = getTabActivity();
        CommandPackage remote = null;
        // With no remote devices, null is passed and only the local command is sent.
        if (tab.getRemoteDevices().size() > 0) {
            remote = buildCommand(tab.getRemoteDevices(), mode);
        }
        tab.sendCommandPackage(buildCommand(tab.getLocalDevices(), mode), remote, false);
        for (BaseDeviceInfo device : tab.getDevices()) {
            // The cast keeps only the low 8 bits of the mode value.
            device.setCurrentMode((byte) mode);
        }
    }
}
