package com.welrerio.wifi.UserControl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.PIX01.blev2.R;

import welrerio.wifi.library.command.ATCommandService;

/**
 * Edits the device's own access point: the SSID suffix after the fixed "LEDnet", whether the
 * network is secured, and its password, which is only editable while secured. Save closes the
 * popup and reports the three.
 */
public abstract class ApSettingDialog {
    private static final String SSID_PREFIX = "LEDnet";

    private final View contentView;
    private final EditText suffixInput;
    private final CheckBox securityCheckBox;
    private final EditText passwordInput;
    private PopupWindow popupWindow;

    public ApSettingDialog(Context context) {
        contentView = LayoutInflater.from(context).inflate(R.layout.pop_ap_setting, new FrameLayout(context), false);
        suffixInput = contentView.findViewById(R.id.pop_ap_setting_etSuffix);
        securityCheckBox = contentView.findViewById(R.id.pop_ap_setting_chkSecurity);
        passwordInput = contentView.findViewById(R.id.pop_ap_setting_etPassword);
        securityCheckBox.setOnCheckedChangeListener((button, checked) -> passwordInput.setEnabled(checked));
        passwordInput.setEnabled(securityCheckBox.isChecked());
        contentView.findViewById(R.id.pop_ap_setting_btnCancel).setOnClickListener(v -> close());
        contentView.findViewById(R.id.pop_ap_setting_btnSave).setOnClickListener(v -> onSaveClick());
    }

    /**
     * suffix is what follows "LEDnet" in the SSID; password is "" for an open network.
     */
    public abstract void onSave(String suffix, boolean security, String password);

    /**
     * Fills the fields from the access point as read from the device: the SSID after "LEDnet",
     * secured unless the security is OPEN, and the password. null, before the first read, leaves
     * them empty.
     */
    public void setApInfo(ATCommandService.ApInfo apInfo) {
        if (apInfo == null) {
            return;
        }
        String ssid = apInfo.ssid == null ? "" : apInfo.ssid;
        suffixInput.setText(ssid.startsWith(SSID_PREFIX) ? ssid.substring(SSID_PREFIX.length()) : ssid);
        securityCheckBox.setChecked(apInfo.security != null && !"OPEN".equalsIgnoreCase(apInfo.security));
        passwordInput.setText(apInfo.password == null ? "" : apInfo.password);
    }

    public void show(View parent) {
        popupWindow = BasePopup.showCentered(contentView, parent);
    }

    private void close() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
    }

    private void onSaveClick() {
        boolean security = securityCheckBox.isChecked();
        close();
        onSave(suffixInput.getText().toString().trim(), security, security ? passwordInput.getText().toString() : "");
    }
}
