package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.BleWifiInfo;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.ArrayList;

/**
 * The devices found for setup, one row each: a device seen over Bluetooth shows its name and MAC
 * address, and whether it also has an access point; a device seen only as an access point shows
 * the SSID. The list is kept by reference.
 */
public class WifiListAdapter2 extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<WifiInfo> items;

    public WifiListAdapter2(Context context, ArrayList<WifiInfo> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WifiInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_wifi, parent, false);
        WifiInfo item = items.get(position);
        TextView nameText = view.findViewById(R.id.list_item_wifi_tvSsid);
        TextView detailText = view.findViewById(R.id.list_item_wifi_tvDetail);
        if (item instanceof BleWifiInfo) {
            BleWifiInfo bleItem = (BleWifiInfo) item;
            nameText.setText(bleItem.getDeviceName());
            detailText.setText(context.getString(bleItem.hasWifiAp() ? R.string.wifi_list_ble_and_ap : R.string.wifi_list_ble, bleItem.getMacAddress()));
        } else {
            nameText.setText(item.getSsid());
            detailText.setText(R.string.wifi_list_ap);
        }
        return view;
    }
}
