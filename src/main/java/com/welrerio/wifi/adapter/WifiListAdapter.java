/*
 * Backs an ExpandableListView with two fixed groups mapped onto the two lists passed in: every
 * group and child lookup goes through listOf. The header of group 0 is hidden by making its title
 * GONE rather than dropping the group, so group positions stay 0 and 1 and child lookups stay
 * valid. Ids are plain positions and hasStableIds returns false, so after changing either list
 * notifyDataSetChanged is needed.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.WifiInfo;

import java.util.ArrayList;

/**
 * The routers to choose from, in two groups: group 0 the networks the phone is on or has a saved
 * password for, group 1 all others. Both groups always exist; group 0's header is hidden while
 * it is not to be shown. A row shows the SSID and its security. The lists are kept by reference.
 */
public class WifiListAdapter extends BaseExpandableListAdapter {
    private final LayoutInflater inflater;
    private final ArrayList<WifiInfo> preferredList;
    private final ArrayList<WifiInfo> otherList;
    /**
     * Starts true, so both headers show until setPreferredVisible(false) is called.
     */
    private boolean preferredVisible = true;

    public WifiListAdapter(Context context, ArrayList<WifiInfo> preferredList, ArrayList<WifiInfo> otherList) {
        this.inflater = LayoutInflater.from(context);
        this.preferredList = preferredList;
        this.otherList = otherList;
    }

    public void setPreferredVisible(boolean visible) {
        this.preferredVisible = visible;
        // Rebinds the group rows so the header of group 0 picks up the new visibility.
        notifyDataSetChanged();
    }

    private ArrayList<WifiInfo> listOf(int groupPosition) {
        // Any position other than 0 gives otherList; only 0 and 1 are ever asked for, since
        // getGroupCount returns 2.
        return groupPosition == 0 ? preferredList : otherList;
    }

    @Override
    public int getGroupCount() {
        // Stays 2 even when a list is empty; an empty group still shows its header and has no
        // children.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listOf(groupPosition).size();
    }

    @Override
    public ArrayList<WifiInfo> getGroup(int groupPosition) {
        // Returns the list itself, so changes made through it change what the adapter shows.
        return listOf(groupPosition);
    }

    @Override
    public WifiInfo getChild(int groupPosition, int childPosition) {
        return listOf(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, the first child of each group being 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_wifi_group, parent, false);
        TextView titleText = view.findViewById(R.id.list_item_wifi_group_tvTitle);
        titleText.setText(groupPosition == 0 ? R.string.wifi_list_preferred : R.string.wifi_list_other);
        // Example: with preferredVisible false, group 0's title is GONE and group 1's stays
        // visible; the children of group 0 are still counted and shown when it is expanded.
        boolean visible = groupPosition != 0 || preferredVisible;
        titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_wifi, parent, false);
        WifiInfo wifiInfo = getChild(groupPosition, childPosition);
        TextView ssidText = view.findViewById(R.id.list_item_wifi_tvSsid);
        TextView detailText = view.findViewById(R.id.list_item_wifi_tvDetail);
        ssidText.setText(wifiInfo.getSsid());
        detailText.setText(wifiInfo.getAuthMode());
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every network row can be picked, so a tap on any of them reaches the list's child click
        // listener.
        return true;
    }
}
