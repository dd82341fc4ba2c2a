package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.PIX01.blev2.R;

/**
 * The strip calibration popup: the number of beads on the strip, and a way on to the colour
 * order calibration. Confirm reports a bead count above 0 and closes; the popup reports when it
 * has closed, however that happened.
 */
public abstract class CalibrationHelper {
    private final View contentView;
    private final EditText beadsInput;
    private PopupWindow popupWindow;

    public CalibrationHelper(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_calibration, new FrameLayout(context), false);
        beadsInput = contentView.findViewById(R.id.pop_calibration_etBeads);
        contentView.findViewById(R.id.pop_calibration_btnSymphony).setOnClickListener(v -> onOpenSymphonyCalibration());
        contentView.findViewById(R.id.pop_calibration_btnCancel).setOnClickListener(v -> close());
        contentView.findViewById(R.id.pop_calibration_btnConfirm).setOnClickListener(v -> onConfirmClick());
    }

    public abstract void onBeadsCountChanged(int count);

    public abstract void onOpenSymphonyCalibration();

    public abstract void onCalibrationDismissed();

    /**
     * The count shown in the field, as read from the device.
     */
    public void setBeadsCount(int count) {
        beadsInput.setText(String.valueOf(count));
        beadsInput.setSelection(beadsInput.getText().length());
    }

    public void show(View parent) {
        popupWindow = BasePopup.showCentered(contentView, parent);
        popupWindow.setOnDismissListener(this::onCalibrationDismissed);
    }

    /**
     * A no-op while the popup is not shown.
     */
    public void close() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    private void onConfirmClick() {
        String text = beadsInput.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        int count = Integer.parseInt(text);
        if (count > 0) {
            onBeadsCountChanged(count);
            close();
        }
    }
}
