/*
 * Popup for choosing a device's IC type and its color-channel wiring order on two scroll wheels,
 * then passing the pair to the subclass's onConfirm. The constructor looks up the views, then
 * loadDeviceSettings fills each wheel from the device's capabilities and preselects its current
 * value. A section is hidden when the device offers no list for it. Changing the IC type rebuilds
 * the wiring list and tries to keep the same wiring value selected.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.features.WiringListDevice;
import com.welrerio.wifi.Device.capability.SymphonyDevice;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.view.WheelView.WheelItem;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class ucPopupWiringSetting extends BasePopup {
    private LinearLayout icLayout;
    private LinearLayout wiringLayout;
    private WheelView rgbSortWheel;
    private WheelView icTypeWheel;

    /**
     * The device's capabilities decide which sections appear and which values are preselected.
     */
    private BaseDeviceInfo deviceInfo;
    /**
     * Backing list for the wiring wheel. loadDeviceSettings replaces it with the device's list,
     * and it is refilled in place when the IC type changes.
     */
    private ArrayList<ListItemValue> wiringItems = new ArrayList<>();
    private ArrayList<SymphonyICTypeItem> icTypeItems = new ArrayList<>();
    PopupWindow popupWindow;
    private Context context;


    public ucPopupWiringSetting(Context context, BaseDeviceInfo deviceInfo) {
        super(context);
        this.context = context;
        this.deviceInfo = deviceInfo;
        setContentLayout(R.layout.pop_wiring_settings);
        // initViews must run first, because loadDeviceSettings uses the wheels and layouts it
        // looks up.
        initViews();
        loadDeviceSettings();
    }

    // Fills wiringItems directly for the given IC type; the returned list stays empty.
    private ArrayList<ListItemValue> buildWiringItems(int icType) {
        ArrayList<ListItemValue> items = new ArrayList<>();

            switch (icType)
            {
                // IC types 4 and 6 get three four-letter orders, 5 and 7 get fifteen five-letter
                // orders, and any other type gets a single NONE entry with value 0. Values are not
                // in list order: in the 5 and 7 list, value 2 comes first.
                case 4:
                case 6:
                    wiringItems.add(new ListItemValue(1, "RGBW"));
                    wiringItems.add(new ListItemValue(2, "GRBW"));
                    wiringItems.add(new ListItemValue(3, "BRGW"));
                    break;
                case 5:
                case 7:
                    wiringItems.add(new ListItemValue(2, "GRBCW"));
                    wiringItems.add(new ListItemValue(1, "RGBCW"));
                    wiringItems.add(new ListItemValue(3, "BRGCW"));
                    wiringItems.add(new ListItemValue(4, "RGBWC"));
                    wiringItems.add(new ListItemValue(5, "GRBWC"));
                    wiringItems.add(new ListItemValue(6, "BRGWC"));
                    wiringItems.add(new ListItemValue(7, "WRGBC"));
                    wiringItems.add(new ListItemValue(8, "WGRBC"));
                    wiringItems.add(new ListItemValue(9, "WBRGC"));
                    wiringItems.add(new ListItemValue(10, "CRGBW"));
                    wiringItems.add(new ListItemValue(11, "CGRBW"));
                    wiringItems.add(new ListItemValue(12, "CBRGW"));
                    wiringItems.add(new ListItemValue(13, "WCRGB"));
                    wiringItems.add(new ListItemValue(14, "WCGRB"));
                    wiringItems.add(new ListItemValue(15, "WCBRG"));
                    break;
                default:
                    wiringItems.add(new ListItemValue(0, "NONE"));
                    break;
            }

        return items;
    }

    private ListItemValue getSelectedWiring() {
        // The wheel index must be below the list size; for a three-item list, index 3 returns
        // null.
        if (wiringItems.size() >= rgbSortWheel.getSelectedIndex() + 1) {
            return wiringItems.get(rgbSortWheel.getSelectedIndex());
        }
        return null;
    }

    public abstract void onConfirm(SymphonyICTypeItem icTypeItem, ListItemValue wiringItem);

    private void loadDeviceSettings() {
        // The IC section appears only for a symphony device that reports IC types. Otherwise it is
        // hidden and icTypeItems stays empty.
        if (deviceInfo.isSymphonyDevice()) {
            SymphonyDevice symphonyDevice = (SymphonyDevice)deviceInfo;
            if (symphonyDevice.hasIcTypes()) {
                icTypeItems = symphonyDevice.getIcTypeItems();
                icTypeWheel.setItems(icTypeItems);
                icTypeWheel.setOffset(4);
                icTypeWheel.setTextSize(16.0F);
                icTypeWheel.setCycleDisable(true);
                int icTypeValue = deviceInfo.getWiringType();
                int currentIcTypeIndex = 0;
                boolean foundIndex = false;

                // The index grows in the loop update, and break skips that update, so on a match
                // the index points at the matching item. Example: for types 3 and 5 with device
                // type 5, the loop stops at index 1. With no match it ends at the list size, which
                // is reset to 0 below.
                for(Iterator<SymphonyICTypeItem> iterator = icTypeItems.iterator(); iterator.hasNext(); ++currentIcTypeIndex) {
                    SymphonyICTypeItem item = iterator.next();
                    if (item.icType == icTypeValue) {
                        foundIndex = true;
                        break;
                    }
                }

                if (!foundIndex) {
                    currentIcTypeIndex = 0;
                }

                icTypeWheel.setSelectedIndex(currentIcTypeIndex);
            } else {
                icLayout.setVisibility(View.GONE);
            }
        } else {
            icLayout.setVisibility(View.GONE);
        }

        int wiringValue;
        if (deviceInfo.isWiringListDevice()) {
                WiringListDevice wiringListDevice = (WiringListDevice)  this.deviceInfo;
            if (wiringListDevice.hasWiringList()) {
                // The field now refers to the list the device returned; the IC listener later
                // clears and refills that same object.
                wiringItems = wiringListDevice.getWiringItems();
                rgbSortWheel.setItems(wiringItems);
                rgbSortWheel.setOffset(4);
                rgbSortWheel.setTextSize(16.0F);
                rgbSortWheel.setCycleDisable(true);
                 // Preselected the same way as the IC type, but matched on the device's wiring
                 // order.
                 wiringValue = deviceInfo.getWiringOrder();
                int currentWiringIndex = 0;
                boolean foundIndex = false;

                for(Iterator<ListItemValue> iterator = wiringItems.iterator(); iterator.hasNext(); ++currentWiringIndex) {
                    ListItemValue value = iterator.next();
                    if (value.getValue() == wiringValue) {
                        foundIndex = true;
                        break;
                    }
                }

                if (!foundIndex) {
                    currentWiringIndex = 0;
                }

                rgbSortWheel.setSelectedIndex(currentWiringIndex);
                // Returning here keeps the wiring section visible; every other path falls through
                // and hides it.
                return;
            }

        }

        wiringLayout.setVisibility(View.GONE);
    }

    private void initViews() {
        getContentView().findViewById(R.id.ll_wiring);
        TextView btnCancel = (TextView)getContentView().findViewById(R.id.pop_wiring_type__btnCancel);
        TextView btnConfirm = (TextView)getContentView().findViewById(R.id.pop_wiring_type__btnConfirm);
        icLayout = (LinearLayout)getContentView().findViewById(R.id.ll_ic);
        wiringLayout = (LinearLayout)getContentView().findViewById(R.id.ll_wiring);
        rgbSortWheel = (WheelView)getContentView().findViewById(R.id.pop_symphony_settings_wheelRGBSort);
        icTypeWheel = (WheelView)getContentView().findViewById(R.id.pop_symphony_settings_wheelICType);
        // On an IC type change, the selected wiring value is read before the list is cleared. The
        // rebuilt list is then searched for the same value, or for 0 if nothing was selected.
        // Example: with GRBW (value 2) selected, switching to type 5 selects GRBCW, index 0 of the
        // new list.
        icTypeWheel.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                SymphonyICTypeItem item = icTypeItems.get(index);
                ucPopupWiringSetting.ListItemValue selectedWiring = getSelectedWiring();
                wiringItems.clear();
                // After the clear, buildWiringItems fills wiringItems itself, so this addAll adds
                // nothing.
                wiringItems.addAll(buildWiringItems(item.icType));
                rgbSortWheel.setItems(wiringItems);
                selectWiringValue(selectedWiring != null ? selectedWiring.getValue() : 0);
            }
        });
        btnCancel.setOnClickListener(ucPopupWiringSetting.this::onCancelClick);
        btnConfirm.setOnClickListener(ucPopupWiringSetting.this::onConfirmClick);
        int normalTextColor = context.getResources().getColor(R.color.ContentTextColor2);
        int selectedTextColor = context.getResources().getColor(R.color.ContentTextColor1);
        // Both wheels share one divider config, drawn in the selected text color.
        WheelView.DividerConfig dividerConfig = new WheelView.DividerConfig();
        dividerConfig.setColor(selectedTextColor);

        rgbSortWheel.setDividerConfig(dividerConfig);
        rgbSortWheel.setTextColor(normalTextColor, selectedTextColor);
        icTypeWheel.setDividerConfig(dividerConfig);
        icTypeWheel.setTextColor(normalTextColor, selectedTextColor);
    }

    private void onCancelClick(View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

    }

    private void onConfirmClick(View view) {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

        // Each wheel index is checked against its list size. An index not below the size yields a
        // placeholder item with value 0 and an empty label.
        ListItemValue wiringItem = wiringItems.size() >= rgbSortWheel.getSelectedIndex() + 1 ? wiringItems.get(rgbSortWheel.getSelectedIndex()) : new ListItemValue(0, "");
        SymphonyICTypeItem icItem = icTypeItems.size() >= icTypeWheel.getSelectedIndex() + 1 ? icTypeItems.get(icTypeWheel.getSelectedIndex()) : new SymphonyICTypeItem(0, "", 0, 0, 0, 0, 0);

        onConfirm(icItem, wiringItem);
    }

    /**
     * Counts positions up to the first item whose value equals desiredValue and selects that
     * index.
     */
    private void selectWiringValue(int desiredValue) {
        Iterator<ListItemValue> iterator = wiringItems.iterator();
        int currentIndex = 0;

        while(iterator.hasNext()) {
            ListItemValue item = iterator.next();
            if (item.getValue() == desiredValue) {
                break;
            }

            ++currentIndex;
        }

        rgbSortWheel.setSelectedIndex(currentIndex);
    }

    @Override
    public void showPopup(View parent) {
        // A new window is built on every show and kept in popupWindow for the cancel and confirm
        // handlers, with a translucent black background (alpha 200).
        popupWindow = new PopupWindow(this.getContentView(), -1, -1, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(16);
        popupWindow.showAtLocation(parent, 17, 0, 0);
    }

    /**
     * Wheel entry pairing the numeric code passed to onConfirm with the label the wheel shows
     * through getName.
     */
    public static class ListItemValue implements WheelItem {
        private int value;
        private String label;

        public ListItemValue(int value, String label) {
            this.value = value;
            this.label = label;
        }

        public int getValue() {
            return this.value;
        }

        @Override
        public String getName() {
            return this.label;
        }
    }
}
