package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Model.TimerDetailItem;

import java.util.ArrayList;

/**
 * The delay timers of a switch, one row each with an on/off switch. Flipping the switch sets the
 * timer's enabled flag and reports the timer. The list is kept by reference.
 */
public class TimerListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<TimerDetailItem> items;
    private final OnTimerClickListener listener;

    public interface OnTimerClickListener {
        void onTimerClick(TimerDetailItem item);
    }

    /**
     * deviceInfo is the switch the timers belong to; a row shows nothing of it while
     * TimerDetailItem carries no channel.
     */
    public TimerListAdapter(Context context, ArrayList<TimerDetailItem> items, BaseDeviceInfo deviceInfo, OnTimerClickListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.listener = listener;
    }

    /**
     * Takes the timer off the list; a timer not in it changes nothing.
     */
    public void removeTimer(TimerDetailItem item) {
        items.remove(item);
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
        return TimerItemAdapter.bindRow(context, inflater, convertView, parent, items.get(position), position, item -> {
            if (listener != null) {
                listener.onTimerClick(item);
            }
        });
    }
}
