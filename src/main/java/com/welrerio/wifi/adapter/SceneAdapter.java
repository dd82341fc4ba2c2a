package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Data.model.SceneDetailItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of the scene being edited, one row each: the target device's MAC address and what the
 * step does, with a swatch of the colour for the colour actions (2 RGB, 8 RGBW).
 */
public class SceneAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final String[] actionNames;
    private final ArrayList<SceneDetailItem> items;

    public SceneAdapter(Context context, ArrayList<SceneDetailItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.actionNames = context.getResources().getStringArray(R.array.scene_action_names);
        this.items = items;
    }

    /**
     * Shows these steps; the scene editor hands over its list whenever it loads or changes it.
     */
    public void setItems(List<SceneDetailItem> list) {
        if (list != items) {
            items.clear();
            items.addAll(list);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SceneDetailItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_scene_detail, parent, false);
        SceneDetailItem item = items.get(position);
        TextView deviceText = view.findViewById(R.id.list_item_scene_detail_tvDevice);
        TextView actionText = view.findViewById(R.id.list_item_scene_detail_tvAction);
        View colorView = view.findViewById(R.id.list_item_scene_detail_viewColor);
        deviceText.setText(item.targetUniId);
        actionText.setText(item.actionType >= 0 && item.actionType < actionNames.length ? actionNames[item.actionType] : "");
        boolean hasColor = item.actionType == 2 || item.actionType == 8;
        colorView.setVisibility(hasColor ? View.VISIBLE : View.GONE);
        if (hasColor) {
            colorView.setBackgroundColor(item.getColor());
        }
        return view;
    }
}
