/*
 * Shows a full-screen popup that lists five wiring types as rows with radio buttons, and reports
 * the chosen type number through onWiringTypeConfirmed. The constructor stores the starting type,
 * mapping 0 to 3, and then bindViews checks the matching button and wires the clicks. A click on a
 * row or its button records type 1 to 5 in wiringType and keeps exactly one button checked.
 * Confirm dismisses and reports the type; cancel only dismisses.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.PIX01.blev2.R;

public abstract class WiringTypePopup extends BasePopup {
    PopupWindow popup;
    /**
     * The current selection, read by confirm.
     */
    int wiringType;
    Context context;
    private RadioButton wiringRadio1;
    private RadioButton wiringRadio2;
    private RadioButton wiringRadio3;
    private RadioButton wiringRadio4;
    private RadioButton wiringRadio5;

    public WiringTypePopup(Context context, int wiringType) {
        super(context);
        this.context = context;
        setContentLayout(R.layout.pop_wiring_type);
        // A starting value of 0 is treated as type 3.
        if (wiringType == 0)
        {
            this.wiringType = 3;
        } else
        {
            this.wiringType = wiringType;
        }
        // Must follow the wiringType assignment, because bindViews checks the button from it.
        bindViews();
    }

    private void bindViews()
    {
        View item1 = this.getContentView().findViewById(R.id.pop_wiring_type_itemView1);
        View item2= this.getContentView().findViewById(R.id.pop_wiring_type_itemView2);
        View item3= this.getContentView().findViewById(R.id.pop_wiring_type_itemView3);
        View item4= this.getContentView().findViewById(R.id.pop_wiring_type_itemView4);
        View item5= this.getContentView().findViewById(R.id.pop_wiring_type_itemView5);

        this.wiringRadio1 = (RadioButton) getContentView().findViewById(R.id.pop_wiring_type_radioButton1);
        this.wiringRadio2 = (RadioButton) getContentView().findViewById(R.id.pop_wiring_type_radioButton2);
        this.wiringRadio3 = (RadioButton) getContentView().findViewById(R.id.pop_wiring_type_radioButton3);
        this.wiringRadio4 = (RadioButton) getContentView().findViewById(R.id.pop_wiring_type_radioButton4);
        this.wiringRadio5 = (RadioButton) getContentView().findViewById(R.id.pop_wiring_type_radioButton5);


        // Any value outside 1 to 4, such as 5 or 9, checks the fifth button.
        RadioButton selected = this.wiringRadio5;
        switch (this.wiringType)
        {
            case 1:
                selected = this.wiringRadio1;
                break;
            case 2:
                selected = this.wiringRadio2;
                break;
            case 3:
                selected = this.wiringRadio3;
                break;
            case 4:
                selected = this.wiringRadio4;
                break;
        }
        selected.setChecked(true);

        TextView cancelBtn = (TextView) getContentView().findViewById(R.id.pop_wiring_type__btnCancel);
        TextView confirmBtn = (TextView) getContentView().findViewById(R.id.pop_wiring_type__btnConfirm);

        // The listener is not called; the type picked so far stays stored in this object.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (popup != null)
                {
                    popup.dismiss();
                }
            }
        });

        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popup != null)
                {
                    popup.dismiss();
                }
                // Reports after dismissing; the value is the last clicked type, or the starting
                // type if nothing was clicked.
                onWiringTypeConfirmed(wiringType);
            }
        });

        // Rows and buttons share one listener, which tells them apart by view id.
        item1.setOnClickListener(this.wiringClickListener);
        item2.setOnClickListener(this.wiringClickListener);
        item3.setOnClickListener(this.wiringClickListener);
        item4.setOnClickListener(this.wiringClickListener);
        item5.setOnClickListener(this.wiringClickListener);

        wiringRadio1.setOnClickListener(wiringClickListener);
        wiringRadio2.setOnClickListener(wiringClickListener);
        wiringRadio3.setOnClickListener(wiringClickListener);
        wiringRadio4.setOnClickListener(wiringClickListener);
        wiringRadio5.setOnClickListener(wiringClickListener);


    }

    /**
     * Gives every listed button the same checked value.
     */
    private void setRadiosChecked(boolean checked, RadioButton...radioButtons)
    {
        for (RadioButton radioButton : radioButtons)
        {
            radioButton.setChecked(checked);
        }
    }


    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * bindViews attaches it.
     */
    View.OnClickListener wiringClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            if (v.getId() == R.id.pop_wiring_type_radioButton1 ||
                    v.getId() == R.id.pop_wiring_type_itemView1)
            {
                // The other four are cleared by hand; for example, a click on row 2 unchecks 1, 3,
                // 4 and 5 and sets wiringType to 2.
                setRadiosChecked(false, wiringRadio2, wiringRadio3, wiringRadio4, wiringRadio5);
                setRadiosChecked(true, wiringRadio1);
                wiringType = 1;
            }
            else if (v.getId() == R.id.pop_wiring_type_radioButton2 ||
                    v.getId() == R.id.pop_wiring_type_itemView2)
            {
                setRadiosChecked(false, wiringRadio1, wiringRadio3, wiringRadio4, wiringRadio5);
                setRadiosChecked(true, wiringRadio2);
                wiringType = 2;
            }
            else if (v.getId() == R.id.pop_wiring_type_radioButton3 ||
                    v.getId() == R.id.pop_wiring_type_itemView3)
            {
                setRadiosChecked(false, wiringRadio2, wiringRadio1, wiringRadio4, wiringRadio5);
                setRadiosChecked(true, wiringRadio3);
                wiringType = 3;
            }
            else if (v.getId() == R.id.pop_wiring_type_radioButton4 ||
                    v.getId() == R.id.pop_wiring_type_itemView4)
            {
                setRadiosChecked(false,  wiringRadio2, wiringRadio3, wiringRadio1, wiringRadio5);
                setRadiosChecked(true, wiringRadio4);
                wiringType = 4;
            }
            else if (v.getId() == R.id.pop_wiring_type_radioButton5 ||
                    v.getId() == R.id.pop_wiring_type_itemView5)
            {
                setRadiosChecked(false, wiringRadio2, wiringRadio3, wiringRadio4, wiringRadio1);
                setRadiosChecked(true, wiringRadio5);
                wiringType = 5;
            }
            else
            {
                // Clicks from any other view change nothing.
                return;
            }
        }
    };

    public abstract void onWiringTypeConfirmed(int type);

    @Override
    public void showPopup(View parent) {
        // -1 is MATCH_PARENT for both sides; below, soft input mode 16 is adjust-resize and
        // gravity 17 centers the window.
        popup = new PopupWindow(getContentView(), -1, -1, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setSoftInputMode(16);
        popup.showAtLocation(parent, 17, 0, 0);
    }
}
