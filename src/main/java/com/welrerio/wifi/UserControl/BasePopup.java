package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

/**
 * Base of the app's popups. A subclass inflates its content view with setContentLayout, and
 * showPopup shows it in a full-screen window over a dimmed backdrop, centred on the anchor's
 * window; the layout centres its own panel. A subclass that keeps its own window overrides
 * showPopup and dismissPopup together.
 */
public abstract class BasePopup {
    private final Context context;
    private View contentView;
    /**
     * The window of the last showPopup, null until then.
     */
    protected PopupWindow window;

    public BasePopup(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Inflates the layout as the content view. The layout's root keeps its own size.
     */
    public void setContentLayout(int layoutId) {
        contentView = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
    }

    public View getContentView() {
        return contentView;
    }

    /**
     * Each call builds a new window, so dismissPopup closes only the latest one.
     */
    public void showPopup(View parent) {
        window = showCentered(contentView, parent);
    }

    /**
     * A no-op until showPopup has run.
     */
    public void dismissPopup() {
        if (window != null) {
            window.dismiss();
        }
    }

    /**
     * Shows the view in a focusable full-screen window, black at alpha 200 behind it, centred on
     * the parent's window. The soft keyboard resizes the window.
     */
    static PopupWindow showCentered(View content, View parent) {
        PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 0, 0, 0)));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        return popupWindow;
    }
}
