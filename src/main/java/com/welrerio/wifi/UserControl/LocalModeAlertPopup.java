/*
 * Shows a dimmed full-screen alert with Cancel and Confirm buttons and forwards the choice to a
 * subclass through onCancel or onConfirm. The constructor inflates the layout before binding, so
 * the buttons exist when their listeners are set. Each button closes the window, if showPopup has
 * created one, before calling its callback. showPopup builds a new window on every call.
 */
package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.PIX01.blev2.R;

public abstract class LocalModeAlertPopup extends BasePopup {
    private Context context;

    PopupWindow popupWindow;

    public LocalModeAlertPopup(Context context)
    {
        super(context);
        this.context = context;
        setContentLayout(R.layout.pop_local_mode_alert);
        bindButtons();
        doNothing();
    }

    private void doNothing() {
        return;
    }

    private void bindButtons()
    {
        final View view = getContentView().findViewById(R.id.ll_wiring);
        TextView btnCancel = (TextView) getContentView().findViewById(R.id.pop_wiring_type__btnCancel);
        TextView btnConfirm = (TextView) getContentView().findViewById(R.id.pop_wiring_type__btnConfirm);

        // Clicks are routed through private handlers, so the window is closed before the subclass
        // callback runs.
        btnCancel.setOnClickListener(v -> LocalModeAlertPopup.this.onCancelClick(v));
        btnConfirm.setOnClickListener(v -> LocalModeAlertPopup.this.onConfirmClick(v));

        int textDisable = context.getResources().getColor(R.color.ContentTextColor2);
        int textEnable = context.getResources().getColor(R.color.ContentTextColor1);


    }

    /**
     * popupWindow is null until showPopup() runs, so a click before that only calls onCancel().
     */
    private void onCancelClick(View view)
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
        onCancel();
    }
    /**
     * Same order as onCancelClick: close the window if it exists, then call onConfirm.
     */
    private void onConfirmClick(View view)
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
        onConfirm();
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
    /**
     * Subclass hooks; each runs once per button click, after the window is closed.
     */
    public abstract void onCancel();
    public abstract void onConfirm();
}
