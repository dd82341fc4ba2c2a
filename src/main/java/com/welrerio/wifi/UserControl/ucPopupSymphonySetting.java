/*
 * Edits a strip's light count, colour order and IC type in a dimmed full-screen popup and reports
 * the values to a subclass. The constructor stores the hex IC type, builds the views and wheel
 * lists in bindViews, and only then fills in the light count and moves each wheel to the entry
 * matching the given codes. Confirm checks the light count, reads both wheels, and calls
 * onSettingConfirmed before closing. Cancel closes without any callback.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Model.SymphonyICTypeItem;
import com.welrerio.wifi.database.SymphonyIcTypes;
import com.welrerio.wifi.view.WheelView.WheelItem;
import com.welrerio.wifi.view.WheelView.WheelView;

import java.util.ArrayList;
import java.util.List;

public abstract class ucPopupSymphonySetting extends BasePopup {
    Context context;
    PopupWindow popupWindow;


    EditText lightNumberInput;
    /**
     * Colour orders with codes 0 to 5 in list order, so a code equals its wheel index.
     */
    ArrayList<ListItemValue> rgbSortItems;
    ArrayList<SymphonyICTypeItem> icTypeItems;
    WheelView rgbSortWheel;
    WheelView icTypeWheel;

    /**
     * Holds the constructor's icTypeHex, not its icType argument; bindViews uses it to choose
     * which IC type list to load.
     */
    private int icType;

    public ucPopupSymphonySetting(Context context, int lightNumber, int icType, int rgbSort, int icTypeHex)
    {
        super(context);
        this.context = context;
        setContentLayout(R.layout.pop_symphony_settings);
        // Must be stored before bindViews, which reads this.icType to fetch the IC type list.
        this.icType = icTypeHex;
        bindViews();
        lightNumberInput.setText(String.valueOf(lightNumber));
        // A code with no matching entry leaves the wheel's selection untouched.
        ListItemValue rgbItem =  ListItemValue.findByCode(rgbSort, rgbSortItems);
        if (rgbItem != null){
            rgbSortWheel.setSelectedIndex(rgbSortItems.indexOf(rgbItem));
        }
        // The icType argument is matched against the entries of the loaded list; the hex value
        // above only chose which list was loaded.
        SymphonyICTypeItem icTypeItem = SymphonyICTypeItem.findByType(icType, icTypeItems);
        if (icTypeItem != null){
            icTypeWheel.setSelectedIndex(icTypeItems.indexOf(icTypeItem));
        }
    }
    private void bindViews()
    {

        TextView btnCancel = (TextView) getContentView().findViewById(R.id.pop_wiring_type__btnCancel);
        TextView btnConfirm = (TextView) getContentView().findViewById(R.id.pop_wiring_type__btnConfirm);

        lightNumberInput = (EditText) getContentView().findViewById(R.id.pop_symphony_settings_txtLightNumber);
        rgbSortWheel = (WheelView) getContentView().findViewById(R.id.pop_symphony_settings_wheelRGBSort);
        icTypeWheel = (WheelView) getContentView().findViewById(R.id.pop_symphony_settings_wheelICType);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the window; the subclass is not told.
                if (popupWindow != null)
                {
                    popupWindow.dismiss();
                }
            }
        });
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input, text that is not an integer, and a count outside 1..2048 all show
                // the same toast and leave the popup open.
                if (lightNumberInput.getText().toString().isEmpty())
                {
                    Toast.makeText(context, R.string.symphony_Setting_LightNumberError, Toast.LENGTH_LONG).show();
                    return;
                }
                int lightNumber;
                try
                {
                    // Integer.valueOf accepts a sign, so "-5" parses here and is rejected by the
                    // range check instead. Input such as "12a", or a value beyond int range,
                    // throws NumberFormatException.
                    lightNumber = Integer.valueOf(lightNumberInput.getText().toString());
                }
                catch (NumberFormatException e)
                {
                    Toast.makeText(context, R.string.symphony_Setting_LightNumberError, Toast.LENGTH_LONG).show();
                    return;
                }

                // Wheel indices are used directly as list indices, so the wheels must show these
                // same lists.
                int rgbSort = rgbSortItems.get(rgbSortWheel.getSelectedIndex()).getCode();
                int icType = icTypeItems.get(icTypeWheel.getSelectedIndex()).icType;

                // Example: 2048 passes, while 0 and 2049 are rejected.
                if (lightNumber > 0 && lightNumber <= 2048)
                {
                    // The selected entry is looked up again by its icType in the same list, and
                    // the callback runs before the window is closed.
                    SymphonyICTypeItem itemType = SymphonyICTypeItem.findByType(icType, icTypeItems);
                    onSettingConfirmed(lightNumber, itemType, rgbSort);
                    if (popupWindow != null)
                    {
                        popupWindow.dismiss();
                    }
                    return;
                }
                else
                {
                    Toast.makeText(context, R.string.symphony_Setting_LightNumberError, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        });


        int textDisable = context.getResources().getColor(R.color.ContentTextColor2);
        int textEnable = context.getResources().getColor(R.color.ContentTextColor1);

        // One divider config, in the enabled text colour, is shared by both wheels.
        final WheelView.DividerConfig dividerConfig = new WheelView.DividerConfig();
        dividerConfig.setColor(textEnable);

        rgbSortWheel.setDividerConfig(dividerConfig);
        rgbSortWheel.setTextColor(textDisable, textEnable);
        icTypeWheel.setDividerConfig(dividerConfig);
        icTypeWheel.setTextColor(textDisable, textEnable);

        rgbSortItems = new ArrayList<>();
        rgbSortItems.add(new ListItemValue(0, "RGB"));
        rgbSortItems.add(new ListItemValue(1, "RBG"));
        rgbSortItems.add(new ListItemValue(2, "GRB"));
        rgbSortItems.add(new ListItemValue(3, "GBR"));
        rgbSortItems.add(new ListItemValue(4, "BRG"));
        rgbSortItems.add(new ListItemValue(5, "BGR"));
        rgbSortWheel.setItems(rgbSortItems);
        rgbSortWheel.setOffset(4);
        rgbSortWheel.setTextSize(16);
        rgbSortWheel.setCycleDisable(true);

        icTypeItems = SymphonyIcTypes.getIcTypes(this.icType);
        icTypeWheel.setItems(icTypeItems);
        icTypeWheel.setOffset(4);
        icTypeWheel.setTextSize(16);
        icTypeWheel.setCycleDisable(true);
    }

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

    public abstract void onSettingConfirmed(int lightNumber, SymphonyICTypeItem icType, int rgbSort);


    public static class ListItemValue implements WheelItem
    {
        private int code;
        private String name;
        /**
         * Only set by the three-argument constructor; null otherwise.
         */
        private String tag;

        public ListItemValue(int code, String name)
        {
            this.code = code;
            this.name = name;
        }
        public ListItemValue(int code, String name, String tag)
        {
            this.code = code;
            this.name = name;
            this.tag = tag;
        }
        /**
         * Linear scan that returns the first item with the code, or null when none matches or the
         * list is empty.
         */
        public static ListItemValue findByCode(int code, List<ListItemValue> listItems)
        {
            for (ListItemValue item : listItems)
            {
                if (item.getCode() == code)
                {
                    return item;
                }
            }
            return null;
        }

        public String getTag() {
            return tag;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
