/*
 * Lets the user tick devices from a list, starting from a group's current members, and report the
 * ticked ones on confirm. setDevices fills the shared device list and tick set, and tapping a row
 * flips that device's MAC in the set. The adapter draws each row's tick from the same two
 * collections, so both must change before notifyDataSetChanged is called. setDevices should run
 * before the popup is shown, or the list is empty. Ticks are keyed by MAC, not by row, so two
 * listed devices with the same MAC tick and untick together.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Data.model.DeviceGroup;
import com.welrerio.wifi.Device.BaseDeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Picks the members of a group from a list of devices with tick boxes. The group's current members
 * start ticked; confirm reports the ticked devices in list order.
 */
public abstract class DeviceSelectPopup extends BasePopup {
    /**
     * A copy of the caller's list, read by the adapter and by confirm; its order is the order
     * reported.
     */
    private final ArrayList<BaseDeviceInfo> devices = new ArrayList<>();
    /**
     * MAC addresses of the ticked devices.
     */
    private final HashSet<String> checkedMacs = new HashSet<>();
    /**
     * Reads devices and checkedMacs directly, so every change to them is followed by
     * notifyDataSetChanged.
     */
    private final DeviceAdapter adapter = new DeviceAdapter();

    public DeviceSelectPopup(Context context) {
        super(context);
        // The content layout must be set before any findViewById on the content view below.
        setContentLayout(R.layout.pop_device_select);
        ListView listView = getContentView().findViewById(R.id.pop_device_select_listView);
        listView.setAdapter(adapter);
        // The list position indexes devices, since the adapter draws exactly that list.
        listView.setOnItemClickListener((parent, view, position, id) -> toggle(position));
        getContentView().findViewById(R.id.pop_device_select_btnCancel).setOnClickListener(v -> dismissPopup());
        getContentView().findViewById(R.id.pop_device_select_btnConfirm).setOnClickListener(v -> onConfirmClick());
    }

    public abstract void onDevicesSelected(ArrayList<BaseDeviceInfo> selectedDevices);

    /**
     * The devices to choose from; those of the group (matched by MAC address) start ticked.
     */
    public void setDevices(ArrayList<BaseDeviceInfo> list, DeviceGroup group) {
        // Clearing both collections keeps ticks from an earlier call from carrying over when the
        // popup is reused.
        devices.clear();
        devices.addAll(list);
        checkedMacs.clear();
        // A null group or a group without a device list leaves every row unticked. A member
        // missing from list stays in the set but is never reported, because confirm walks devices
        // only.
        if (group != null && group.getDevices() != null) {
            for (BaseDeviceInfo member : group.getDevices()) {
                checkedMacs.add(member.getMacAddress());
            }
        }
        TextView titleText = getContentView().findViewById(R.id.pop_device_select_tvTitle);
        // With no group the title keeps whatever text it had.
        if (group != null) {
            titleText.setText(group.getName());
        }
        adapter.notifyDataSetChanged();
    }

    private void toggle(int position) {
        String mac = devices.get(position).getMacAddress();
        // remove returns false when the MAC was not ticked, so the add runs only then; one tap
        // always flips the state.
        if (!checkedMacs.remove(mac)) {
            checkedMacs.add(mac);
        }
        adapter.notifyDataSetChanged();
    }

    private void onConfirmClick() {
        ArrayList<BaseDeviceInfo> selected = new ArrayList<>();
        for (BaseDeviceInfo device : devices) {
            if (checkedMacs.contains(device.getMacAddress())) {
                selected.add(device);
            }
        }
        // The popup closes before the callback, so the callback sees it already dismissed.
        dismissPopup();
        onDevicesSelected(selected);
    }

    private class DeviceAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public BaseDeviceInfo getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused as is; the name and tick are always set again below,
            // so nothing stale is shown.
            View view = convertView != null ? convertView
                    : View.inflate(getContext(), R.layout.list_item_device_select, null);
            BaseDeviceInfo device = devices.get(position);
            TextView nameText = view.findViewById(R.id.list_item_device_select_tvName);
            CheckBox checkBox = view.findViewById(R.id.list_item_device_select_checkBox);
            nameText.setText(device.getName());
            checkBox.setChecked(checkedMacs.contains(device.getMacAddress()));
            return view;
        }
    }
}
