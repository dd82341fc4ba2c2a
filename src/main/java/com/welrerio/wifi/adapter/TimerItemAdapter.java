package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.util.Consumer;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;

/**
 * The timers of a digital clock light, one row each with an on/off switch. Flipping the switch
 * sets the timer's enabled flag and reports the timer, so the list can be saved to the devices.
 * The list is kept by reference.
 */
public class TimerItemAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<TimerDetailItem> items;
    private OnActionListener onActionListener;

    public interface OnActionListener {
        void onAction(TimerDetailItem item);
    }

    /**
     * deviceType, channel and macAddresses tell which devices, and which channel of them, the
     * timers belong to; a row shows nothing of them while TimerDetailItem carries no action.
     */
    public TimerItemAdapter(Context context, ArrayList<TimerDetailItem> items, int deviceType, int channel, ArrayList<String> macAddresses) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    public void setOnActionListener(OnActionListener listener) {
        this.onActionListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public TimerDetailItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindRow(context, inflater, convertView, parent, items.get(position), position, item -> {
            if (onActionListener != null) {
                onActionListener.onAction(item);
            }
        });
    }

    /**
     * One timer row: "Timer n" or "Delay n" and an on/off switch that sets the timer's enabled
     * flag and then reports the timer to onToggled.
     */
    static View bindRow(Context context, LayoutInflater inflater, View convertView, ViewGroup parent,
                        TimerDetailItem item, int position, Consumer<TimerDetailItem> onToggled) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_timer, parent, false);
        TextView titleText = view.findViewById(R.id.list_item_timer_tvTitle);
        SwitchCompat enabledSwitch = view.findViewById(R.id.list_item_timer_swEnabled);
        titleText.setText(context.getString(item.isDelay() ? R.string.timer_item_delay : R.string.timer_item_timer, position + 1));
        // The listener is cleared first so that binding a recycled row reports nothing.
        enabledSwitch.setOnCheckedChangeListener(null);
        enabledSwitch.setChecked(item.isEnabled());
        enabledSwitch.setOnCheckedChangeListener((button, checked) -> {
            item.setEnabled(checked);
            onToggled.accept(item);
        });
        return view;
    }
}
