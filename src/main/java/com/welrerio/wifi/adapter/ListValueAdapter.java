/*
 * Draws each ListValueItem as its name and a selection control, choosing the control by the mode
 * fixed in the constructor. The adapter reads the caller's list directly and holds no copy, so it
 * reflects any changes to that list once notifyDataSetChanged is called.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;

/**
 * Rows of ListValueItem names, each marked with its selected flag: a tick box when the list allows
 * several choices, a radio button when it allows one. The list is kept by reference, so changes
 * show after notifyDataSetChanged.
 */
public class ListValueAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy; both share it.
     */
    private final ArrayList<ListValueItem> items;
    private final boolean multiSelect;

    public ListValueAdapter(Context context, ArrayList<ListValueItem> items, boolean multiSelect) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ListValueItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids change when items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; inflating against the parent with attach set to false keeps
        // the layout parameters without adding the row twice.
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_list_value, parent, false);
        ListValueItem item = items.get(position);
        TextView nameText = view.findViewById(R.id.list_item_list_value_tvName);
        CheckBox checkBox = view.findViewById(R.id.list_item_list_value_checkBox);
        RadioButton radioButton = view.findViewById(R.id.list_item_list_value_radioButton);
        nameText.setText(item.name);
        // Only one of the two controls shows, according to the mode.
        checkBox.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        radioButton.setVisibility(multiSelect ? View.GONE : View.VISIBLE);
        // Both controls get the selected state, so the hidden one is already correct in a recycled
        // row.
        checkBox.setChecked(item.isSelected());
        radioButton.setChecked(item.isSelected());
        return view;
    }
}
