/*
 * Lets the signed-in user change the password or ask for a reset email. The confirm button runs
 * validateInputs and then sends the encoded old and new passwords through
 * ServerApi.updatePassword. On success, a dialog closes the screen with RESULT_OK, which
 * AccountManageActivity answers by logging out. The forgot button requests a reset for the stored
 * email and reports the outcome in a dialog. A checkbox switches all three fields between masked
 * and plain text.
 */
package com.welrerio.wifi.activity.User;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import hexutil.PasswordEncoder;
import common.util.text.PasswordValidator;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

public class ChangePasswordActivity extends ActivityBase {

    @BindView(R.id.cb_show_pwd)
    CheckBox cbShowPwd;

    @BindView(R.id.et_new_password)
    EditText et_new_password;

    @BindView(R.id.et_new_password2)
    EditText et_new_password2;

    @BindView(R.id.et_old_password)
    EditText et_old_password;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * The checks run in a fixed order: any empty field, then a mismatch, then PasswordValidator.
     * Only the first failure is reported; for example, an empty old password together with
     * mismatched new ones shows only the empty-field message.
     */
    private boolean validateInputs() {
        int messageId = R.string.tips_change_psd_null;
        String oldPassword = et_old_password.getText().toString();
        String newPassword = et_new_password.getText().toString();
        String confirmPassword = et_new_password2.getText().toString();

        // The default set above is overwritten in every failing branch, so each failure shows its
        // own message.
        if (TextUtils.isEmpty(oldPassword) || TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(confirmPassword)) {
            messageId = R.string.tips_change_psd_null;
        } else if (!newPassword.equals(confirmPassword)) {
            messageId = R.string.egisterAccount_pwnotMatch;
        } else if (PasswordValidator.isValid(newPassword)) {
            return true;
        } else {
            messageId = R.string.egisterAccount_PasswordCheck2;
        }

        showTextDialog("", getString(messageId));
        return false;
    }

    private void onPasswordChangeConfirmed(boolean confirmed) {
        setResult(-1);
        finish();
    }

    /**
     * On false or null the loading indicator is hidden and nothing more happens. Request errors
     * arrive through the callback in changePassword instead.
     */
    private void onPasswordChanged(Boolean success) {
        dismissLoading();
        if (!Boolean.TRUE.equals(success)) {
            return;
        }
        showDialogWithCallback("", getString(R.string.tips_change_psd_success), confirmed -> onPasswordChangeConfirmed(confirmed));
    }

    private void onNavigateBack(View v) {
        finish();
    }

    @OnClick(R.id.btn_confirm)
    void changePassword() {
        if (validateInputs()) {
            showLoadingWithMessage(getString(R.string.txt_Loading));
            // The confirmation field is sent as the new password; validateInputs has already made
            // it equal to et_new_password. Both passwords go through PasswordEncoder.encode before
            // they are sent.
            ServerApi.updatePassword(PasswordEncoder.encode(et_old_password.getText().toString()), PasswordEncoder.encode(et_new_password2.getText().toString())).subscribe(result -> onPasswordChanged(result), new RequestErrorCallback() {
                @Override
                public void onRequestError(RequestErrorException e) {
                    dismissLoading();
                    // The numeric error code is turned into a string and used as the dialog title,
                    // with the server's message as the body.
                    showTextDialog(e.getErrorCode() + "", e.getMessage());
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNavigateBack(view);
            }
        });
        cbShowPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // The two new-password fields and the confirmation field always get the same
                // transformation, so checking the box reveals all three and unchecking masks all
                // three again.
                EditText confirmField;
                TransformationMethod method;
                if (checked) {
                    et_old_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    et_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    confirmField = et_new_password2;
                    method = HideReturnsTransformationMethod.getInstance();
                } else {
                    et_old_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    et_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    confirmField = et_new_password2;
                    method = PasswordTransformationMethod.getInstance();
                }
                confirmField.setTransformationMethod(method);
            }
        });
    }

    /**
     * In both outcomes, any "%@" in the message is replaced with the email the request was sent
     * for.
     */
    private void onForgotPasswordResult(String userEmail, Boolean success) {
        dismissLoading();
        String tipsMessage;
        String tipsTitle;
        if (success) {
            tipsTitle = getString(R.string.oginAccount_sentPW);
            tipsMessage = getString(R.string.oginAccount_instructionEmail);
        } else {
            tipsTitle = getString(R.string.oginAccount_sentFailed);
            tipsMessage = getString(R.string.oginAccount_existEmail);
        }

        showTextDialog(tipsTitle, tipsMessage.replace("%@", userEmail));
    }

    @OnClick(R.id.btn_forget)
    public void onViewClicked() {
        showLoading();
        // The email comes from the stored login, so this needs a login to be present.
        final String userEmail = AppSettings.getInstance().getLoginResponse().userEmail;
        ServerApi.forgetPassword(userEmail).subscribe(result -> onForgotPasswordResult(userEmail, result), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                dismissLoading();
                showTextDialog(e.getErrorCode() + "", e.getMessage());
            }
        });
    }
}
