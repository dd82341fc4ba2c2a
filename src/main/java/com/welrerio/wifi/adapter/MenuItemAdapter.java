/*
 * Shows a settings-style menu built from a list of MenuItem2 entries, one row each, and reuses a
 * recycled row when one is given. getView colours the title by the enabled flag and shows the
 * arrow and the detail line only when needed. It makes the row clickable only for enabled items
 * that show an arrow. Clicks go to the listener from setListener, which is read at tap time, so it
 * can be set after rows are bound.
 */
package com.welrerio.wifi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.MenuItem2;

import java.util.ArrayList;

public class MenuItemAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MenuItem2> items;
    private MenuItemClickListener listener;

    public interface MenuItemClickListener {
        void onMenuItemClick(MenuItem2 value);
    }

    public MenuItemAdapter(Context context2, ArrayList<MenuItem2> list) {
        this.context = context2;
        this.items = list;
    }

    public void setListener(MenuItemClickListener listener2) {
        this.listener = listener2;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }


    public long getItemId(int position) {
        return (long) position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        final MenuItem2 item;
        TextView deviceName;

        if (convertView == null) {
            view = View.inflate(this.context, R.layout.menu_item_settting, null);
        } else {
            view = convertView;
        }
        deviceName = view.findViewById(R.id.tv_device_name);
        TextView deviceDetail = view.findViewById(R.id.tv_device_detail);
        ImageView ivArrow2 = view.findViewById(R.id.iv_device_arrow);


        item = this.items.get(position);
        ivArrow2.setVisibility(item.showArrow ? View.VISIBLE : View.GONE);
        deviceName.setText(item.title);
        // Enabled items use the title colour and disabled ones the dimmer content colour.
        deviceName.setTextColor(this.context.getResources().getColor(item.enabled ? R.color.TitleTextColor : R.color.ContentTextColor2));
        if (!TextUtils.isEmpty(item.detail)) {
            deviceDetail.setVisibility(View.VISIBLE);
            deviceDetail.setText(item.detail);
        } else {
            deviceDetail.setVisibility(View.GONE);
        }
        // Items that are disabled or have no arrow get a null listener, so a recycled row does not
        // keep the click action of the item it showed before.
        if (item.enabled&&item.showArrow) {
            view.findViewById(R.id.rl_device_root).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onMenuItemClick(item);
                    }
                }
            });
        } else {
            view.findViewById(R.id.rl_device_root).setOnClickListener(null);
        }
        return view;
    }
}
