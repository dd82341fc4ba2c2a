package com.welrerio.wifi.activity.User;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import hexutil.PasswordEncoder;
import common.util.text.PasswordValidator;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

import java.util.Locale;

/**
 * Sign-in screen for the cloud account: sign in with e-mail and password, register a new account
 * with them, or have a password reset mailed. A successful sign-in (also the one that follows a
 * registration) ends the screen with RESULT_OK; the account and its token are then stored in
 * AppSettings.
 */
public class LoginActivity extends ActivityBase {

    private EditText accountEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.oginAccount_btnLogin);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        accountEdit = findViewById(R.id.et_login_account);
        passwordEdit = findViewById(R.id.et_login_password);
        // The account last signed in with is offered again.
        accountEdit.setText(AppSettings.getInstance().getUserPhone());
        findViewById(R.id.btn_login).setOnClickListener(v -> onLoginClick());
        findViewById(R.id.btn_register).setOnClickListener(v -> onRegisterClick());
        findViewById(R.id.btn_forget).setOnClickListener(v -> onForgetClick());
    }

    private String getAccount() {
        return accountEdit.getText().toString().trim();
    }

    /**
     * Both fields must be filled; the password is sent as it was typed, untrimmed.
     */
    private boolean checkInputs() {
        if (TextUtils.isEmpty(getAccount()) || TextUtils.isEmpty(passwordEdit.getText().toString())) {
            showTextDialog("", getString(R.string.login_input_null));
            return false;
        }
        return true;
    }

    private void onLoginClick() {
        if (checkInputs()) {
            showLoadingWithMessage(getString(R.string.txt_Loading));
            login(getAccount(), PasswordEncoder.encode(passwordEdit.getText().toString()));
        }
    }

    /**
     * The password is already encoded; App.login keeps it, so that a later start can sign in
     * again with it.
     */
    private void login(String account, String encodedPassword) {
        App.getInstance().login(account, encodedPassword, new App.LoginListener() {
            @Override
            public void onFailure(RequestErrorException e) {
                dismissLoading();
                showTextDialog(e.getErrorCode() + "", e.getMessage());
            }

            @Override
            public void onSuccess() {
                dismissLoading();
                if (ConnectionManager.getCurrent() != null) {
                    ConnectionManager.getCurrent().setUserUniId(AppSettings.getInstance().getUserId());
                }
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    /**
     * A new account is made on the server of the phone's country and then signed in with.
     */
    private void onRegisterClick() {
        if (!checkInputs()) {
            return;
        }
        String password = passwordEdit.getText().toString();
        if (!PasswordValidator.isValid(password)) {
            showTextDialog("", getString(R.string.egisterAccount_PasswordCheck2));
            return;
        }
        String account = getAccount();
        String encodedPassword = PasswordEncoder.encode(password);
        showLoadingWithMessage(getString(R.string.txt_Loading));
        ServerApi.register(account, encodedPassword, Locale.getDefault().getCountry())
                .subscribe(response -> login(account, encodedPassword), new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException e) {
                        dismissLoading();
                        showTextDialog(e.getErrorCode() + "", e.getMessage());
                    }
                });
    }

    private void onForgetClick() {
        String account = getAccount();
        if (TextUtils.isEmpty(account)) {
            showTextDialog("", getString(R.string.login_input_null));
            return;
        }
        showLoadingWithMessage(getString(R.string.txt_Loading));
        ServerApi.forgetPassword(account).subscribe(success -> onForgetResult(account, success), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                dismissLoading();
                showTextDialog(e.getErrorCode() + "", e.getMessage());
            }
        });
    }

    private void onForgetResult(String account, Boolean success) {
        dismissLoading();
        String title;
        String message;
        if (success) {
            title = getString(R.string.oginAccount_sentPW);
            message = getString(R.string.oginAccount_instructionEmail);
        } else {
            title = getString(R.string.oginAccount_sentFailed);
            message = getString(R.string.oginAccount_existEmail);
        }
        // Both messages name the address through a "%@" placeholder.
        showTextDialog(title, message.replace("%@", account));
    }
}
