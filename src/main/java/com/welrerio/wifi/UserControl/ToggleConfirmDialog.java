package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.PIX01.blev2.R;

/**
 * Asks to switch a setting on or off: two choices, the current one ticked. Confirm reports the
 * ticked choice; cancel reports nothing.
 */
public abstract class ToggleConfirmDialog extends BasePopup {
    private final RadioButton onButton;
    private final RadioButton offButton;

    public ToggleConfirmDialog(Context context) {
        super(context);
        setContentLayout(R.layout.pop_toggle_confirm);
        onButton = getContentView().findViewById(R.id.pop_toggle_confirm_rbOn);
        offButton = getContentView().findViewById(R.id.pop_toggle_confirm_rbOff);
        getContentView().findViewById(R.id.pop_toggle_confirm_btnCancel).setOnClickListener(v -> dismissPopup());
        getContentView().findViewById(R.id.pop_toggle_confirm_btnConfirm).setOnClickListener(v -> onConfirmClick());
    }

    public abstract void onValueSelected(boolean newValue);

    /**
     * Opens with the current value ticked.
     */
    public void show(View parent, boolean currentValue) {
        onButton.setChecked(currentValue);
        offButton.setChecked(!currentValue);
        showPopup(parent);
    }

    private void onConfirmClick() {
        dismissPopup();
        onValueSelected(onButton.isChecked());
    }
}
