package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of choices. Tapping one closes the popup and reports it with its position;
 * cancel, or a tap beside the list, only closes it.
 */
public abstract class ListPickerDialog extends BasePopup {
    private final ArrayList<ListValueItem> items = new ArrayList<>();
    private final TextView titleText;
    private final ItemAdapter adapter = new ItemAdapter();

    public ListPickerDialog(Context context) {
        super(context);
        setContentLayout(R.layout.pop_list_picker);
        titleText = getContentView().findViewById(R.id.pop_list_picker_tvTitle);
        ListView listView = getContentView().findViewById(R.id.pop_list_picker_listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        getContentView().findViewById(R.id.pop_list_picker_btnCancel).setOnClickListener(v -> dismissPopup());
        getContentView().setOnClickListener(v -> dismissPopup());
    }

    /**
     * position is the item's place in the list given to setItems.
     */
    public abstract void onItemSelected(int position, ListValueItem item);

    /**
     * The items are copied, so later changes to the caller's list are not shown.
     */
    public void setItems(List<ListValueItem> list) {
        items.clear();
        items.addAll(list);
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the list under a title line.
     */
    public void showWithTitle(View parent, String title) {
        titleText.setText(title);
        titleText.setVisibility(View.VISIBLE);
        showPopup(parent);
    }

    private void onItemClick(int position) {
        // The popup closes first, so the callback may open another popup.
        dismissPopup();
        onItemSelected(position, items.get(position));
    }

    private class ItemAdapter extends BaseAdapter {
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : View.inflate(getContext(), R.layout.list_item_list_picker, null);
            TextView nameText = view.findViewById(R.id.list_item_list_picker_tvName);
            nameText.setText(items.get(position).name);
            return view;
        }
    }
}
