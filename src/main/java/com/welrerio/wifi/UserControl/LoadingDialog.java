/*
 * Shows a titleless dialog on a transparent window with a spinner and an optional message.
 */
package com.welrerio.wifi.UserControl;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.PIX01.blev2.R;

/**
 * A small dialog with a spinner and a message, shown while work runs. An empty message shows the
 * spinner alone.
 */
public class LoadingDialog extends Dialog {
    private final TextView messageText;

    public LoadingDialog(Context context) {
        super(context);
        // This must come before setContentView, or the platform rejects the feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        messageText = findViewById(R.id.dialog_loading_tvMessage);
        // Starts with the message hidden.
        setLoadingText(null);
    }

    public void setLoadingText(String text) {
        messageText.setText(text);
        // Both null and "" hide the message view.
        messageText.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
