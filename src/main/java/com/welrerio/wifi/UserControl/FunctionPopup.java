/*
 * Shows a list of selectable items in a dimmed full-screen popup, with optional light and speed
 * seek bars, and reports the chosen item and speed to a subclass. Both constructors store the data
 * and options before bindViews, because bindViews builds the adapter from items and multiSelect
 * and preselects the first item. Tapping a row moves the single selection flag to that row.
 * Confirm writes the light level into the selected item and passes it on with the speed as a 0..1
 * fraction.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.ListValueItem;
import com.welrerio.wifi.adapter.ListValueAdapter;

import java.util.ArrayList;

public abstract class FunctionPopup extends BasePopup {
    /**
     * Starts empty so bindViews has a list when null data is given. Otherwise it is replaced by
     * the caller's list itself, so selection flags and brightness are written into the caller's
     * objects.
     */
    private ArrayList<ListValueItem> items = new ArrayList<>();
    private com.welrerio.wifi.adapter.ListValueAdapter adapter;
    /**
     * Item that Confirm reports. It is set to the first item on bind and moved by onItemClicked,
     * and stays null when the list is empty.
     */
    private ListValueItem selectedItem;

    private PopupWindow popupWindow;

    private SeekBar speedSeekBar;
    private TextView speedValueText;
    private SeekBar lightSeekBar;
    private TextView lightValueText;
    private LinearLayout lightLayout;
    private LinearLayout speedLayout;
    /**
     * Passed only to the adapter; the first constructor leaves it false.
     */
    private boolean multiSelect;


    /**
     * Leaves the speed row at whatever visibility the layout gives it, and multiSelect false.
     */
    public FunctionPopup(Context context, ArrayList<ListValueItem> data, boolean hasLight)
    {
        super(context);
        if (data!=null){
            items = data;
        }
        setContentLayout(R.layout.pop_mode_seletor_function);
        bindViews();
        // Both the row and the bar are hidden, so the light control takes no space when the caller
        // has no light setting.
        if (hasLight) {
            lightLayout.setVisibility(View.VISIBLE);
            lightSeekBar.setVisibility(View.VISIBLE);
        } else {
            lightLayout.setVisibility(View.GONE);
            lightSeekBar.setVisibility(View.GONE);
        }
    }

    public FunctionPopup(Context context, ArrayList<ListValueItem> data, boolean hasLight, boolean hasSpeed, boolean multiSelect)
    {
        super(context);
        if (data!=null){
            items = data;
        }
        // Must be set before bindViews, which hands it to the adapter.
        this.multiSelect = multiSelect;
        setContentLayout(R.layout.pop_mode_seletor_function);
        bindViews();
        if (hasLight) {
            lightLayout.setVisibility(View.VISIBLE);
            lightSeekBar.setVisibility(View.VISIBLE);
        } else {
            lightLayout.setVisibility(View.GONE);
            lightSeekBar.setVisibility(View.GONE);
        }
        if (hasSpeed) {
            speedLayout.setVisibility(View.VISIBLE);
            speedSeekBar.setVisibility(View.VISIBLE);
        } else {
            speedLayout.setVisibility(View.GONE);
            speedSeekBar.setVisibility(View.GONE);
        }
    }

    private void bindViews()
    {
        ListView listView = (ListView) getContentView().findViewById(R.id.pop_mode_seletor_function_listView);
        speedSeekBar = (SeekBar) getContentView().findViewById(R.id.pop_mode_seletor_function_seekBarSpeed);
        speedValueText = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_function_tvSpeedValue);

        lightLayout = (LinearLayout) getContentView().findViewById(R.id.ll_light);
        speedLayout = (LinearLayout) getContentView().findViewById(R.id.ll_speed);

        lightValueText = (TextView) getContentView().findViewById(R.id.tv_light);
        lightSeekBar = (SeekBar) getContentView().findViewById(R.id.sb_light);

        TextView btnCancel = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_function_btnCancel);
        TextView btnConfirm = (TextView) getContentView().findViewById(R.id.pop_mode_seletor_function_btnConfirm);

        btnConfirm.setOnClickListener(buttonListener);
        btnCancel.setOnClickListener(buttonListener);

        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                speedValueText.setText(i + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        lightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                lightValueText.setText(i + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Preselecting the first item gives Confirm a value even if the user never taps a row.
        if (items.size() > 0)
        {
            selectedItem = items.get(0);
            selectedItem.setSelected(true);
        }
        adapter = new ListValueAdapter(getContext(), items, multiSelect);
        listView.setAdapter(adapter);
        // Row taps are routed to onItemClicked, which keeps exactly one item selected.
        listView.setOnItemClickListener((parent, view, position, id) -> FunctionPopup.this.onItemClicked(parent, view, position, id));
    }

    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pop_mode_seletor_function_btnConfirm) {
                dismissPopup();
                // Speed progress is read as a percentage and turned into a fraction, so 75 becomes
                // 0.75; light is stored as the raw progress.
                float speed = speedSeekBar.getProgress() / 100f;
                selectedItem.brightness = lightSeekBar.getProgress();
                onFunctionConfirmed(selectedItem, speed);
            } else if (v.getId() == R.id.pop_mode_seletor_function_btnCancel) {
                dismissPopup();
            }
        }
    };

    private void onItemClicked(AdapterView parent, View view, int position, long id)
    {
        // Every item is cleared before the tapped one is marked, so only one item carries the
        // selected flag whatever multiSelect says. notifyDataSetChanged then redraws the rows.
        for (ListValueItem lvi : items)
        {
            lvi.setSelected(false);
        }
        selectedItem = items.get(position);
        selectedItem.setSelected(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void dismissPopup()
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
    }
    /**
     * Every call replaces popupWindow, so dismissPopup() only closes the most recent window.
     */
    @Override
    public  void showPopup(View view)
    {
        popupWindow = new PopupWindow(getContentView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(0xc8, 0x00, 0x00, 0x00)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }
    /**
     * Receives the selected item, with brightness already set from the light bar, and the speed
     * fraction.
     */
    public abstract void onFunctionConfirmed(ListValueItem item, float speed);
}
