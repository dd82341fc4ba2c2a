package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.welrerio.wifi.Model.ListValueItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog listing choices by name. Tapping one closes the dialog and reports it with its
 * position; back or a tap outside closes it without a choice.
 */
public abstract class ListSelectDialog {
    private final Context context;
    private final ArrayList<ListValueItem> items = new ArrayList<>();

    public ListSelectDialog(Context context) {
        this.context = context;
    }

    public abstract void onItemSelected(int position, ListValueItem item);

    /**
     * The items are copied when set.
     */
    public void setItems(List<ListValueItem> list) {
        items.clear();
        items.addAll(list);
    }

    /**
     * Opens the dialog, centred over the window of the view it was asked from.
     */
    public void showDialog(View anchor) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).name;
        }
        new AlertDialog.Builder(context)
                .setItems(names, (dialog, which) -> {
                    dialog.dismiss();
                    onItemSelected(which, items.get(which));
                })
                .show();
    }
}
