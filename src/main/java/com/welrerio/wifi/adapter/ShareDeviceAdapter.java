package com.welrerio.wifi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.WebService.Models.SOUserAccount;

import java.util.List;

/**
 * The accounts a device is bound to or shared with, one user name per row. The list is kept by
 * reference, so it is refilled in place and followed by notifyDataSetChanged.
 */
public class ShareDeviceAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<SOUserAccount> accounts;

    public ShareDeviceAdapter(Context context, List<SOUserAccount> accounts) {
        this.inflater = LayoutInflater.from(context);
        this.accounts = accounts;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public SOUserAccount getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_share_account, parent, false);
        TextView nameText = view.findViewById(R.id.list_item_share_account_tvUserName);
        nameText.setText(accounts.get(position).userName);
        return view;
    }
}
