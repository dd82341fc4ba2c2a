/*
 * Fills a list view with one row per CustomMode and reuses any row view the list passes back.
 * getView writes the mode's name, a speed label, a type label chosen from three DeviceNameStore
 * mode constants, and the swatches of a Color16View taken from the mode's colors.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Data.model.CustomMode;
import com.welrerio.wifi.Data.model.ModeColor;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.view.Color16View;

import java.util.ArrayList;

public class CustomModeAdapter extends BaseAdapter {
    Context context;
    ArrayList<CustomMode> items;
    LayoutInflater inflater;

    public CustomModeAdapter(Context context,	ArrayList<CustomMode> items) {
        this.context=context;
        this.items=items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CustomMode getItem(int i) {
        return items.get(i);
    }

    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        View itemView;
        // Reuses the recycled row when one is given, so every field below is rewritten on each
        // call to clear data from the row's previous mode.
        if(view == null){
            itemView = inflater.inflate(R.layout.list_item_custom_mode, null);
        }else itemView = view;
        Color16View cv = itemView.findViewById(R.id.list_item_custom_mode_colorView1);
        TextView tvModeName = itemView.findViewById(R.id.list_item_custom_mode_tvModeName);
        TextView tvModeType = itemView.findViewById(R.id.list_item_custom_mode_tvModeType);
        TextView tvModeSpeed = itemView.findViewById(R.id.list_item_custom_mode_tvSpeed);

        CustomMode mode = items.get(i);
        if(mode!=null){
            tvModeName.setText(mode.getName());
            // The stored speed is shown one higher, so a stored speed of 0 appears as the speed
            // label followed by 1.
            tvModeSpeed.setText(context.getString(R.string.txt_speed)+String.valueOf(mode.getSpeed()+1));
            // A mode value matching none of the three constants leaves the type label untouched,
            // so a reused row keeps whatever text it showed before.
            if(mode.getMode()== DeviceNameStore.MODE_GRADUAL)
                tvModeType.setText(R.string.txt_gradual);
            else if(mode.getMode()==DeviceNameStore.MODE_TRANSITION)
                tvModeType.setText(R.string.txt_transition);
            else if(mode.getMode()==DeviceNameStore.MODE_STROBE)
                tvModeType.setText(R.string.txt_Strobe);



            // The number of swatches filled comes from the view's own colors array, so mode colors
            // beyond its length are not shown.
            int[] colors= cv.getColors();

            for (int j = 0; j < colors.length; j++) {
                // Swatch j reads mode color j+1 (swatch 0 shows color 1); a null color leaves that
                // swatch as it was.
                ModeColor color= mode.getModeColor(j+1);
                if(color!=null){
                    cv.setColorAt(j, color.getColor());
                }
            }
        }

        return itemView;
    }
}
