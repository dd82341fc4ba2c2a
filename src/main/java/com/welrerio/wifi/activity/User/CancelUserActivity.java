/*
 * Deletes the signed-in account once the user enters a verification code that the server sends on
 * request. The button asks the server for a code, then disables itself for a 60-second countdown
 * driven by the Handler, and becomes clickable again when the count reaches zero. When the split
 * input reports a complete code, ServerApi.cancelUser sends it. On success, the session data is
 * cleared on a worker thread, and a final dialog shown on the UI thread closes the screen with
 * RESULT_OK. onDestroy removes the Handler's pending callbacks and nulls the Handler, which stops
 * the countdown.
 */
package com.welrerio.wifi.activity.User;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PIX01.blev2.R;
import com.al.open.SplitEditTextView;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;
import com.welrerio.wifi.database.DeviceNameStore;

public class CancelUserActivity extends ActivityBase {

    private static final String logTag = CancelUserActivity.class.getSimpleName();
    @BindView(R.id.btn_getVerificationCode)
    public Button btn_getVerificationCode;

    @BindView(R.id.set_verificationCode)
    public SplitEditTextView set_verificationCode;

    @BindView(R.id.toolbar)
    public Toolbar toolbar;

    @BindView(R.id.tv_getVerificationCodeTips)
    public TextView tv_getVerificationCodeTips;

    /**
     * createHandler replaces this in onCreate, and onDestroy sets it to null. scheduleCountdown
     * checks for null, so no tick is posted once it has been cleared.
     */
    private Handler handler = new Handler();

    /**
     * Length of the countdown. remainingSeconds starts at this value and is reset to it whenever
     * the count reaches zero.
     */
    private final int countdownSeconds = 60;

    private int remainingSeconds = 60;

    /**
     * -----------------------------------------------------------------------------------------
     * Function
     * ----------------------------------------------
     */

    private void createHandler() {
        handler = new Handler();
    }

    private void setupViews() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(view -> onNavigateBack(view));

        LoginResponse login = AppSettings.getInstance().getLoginResponse();
        // The "{email}" placeholder in the note is filled with the login's userName. This needs a
        // stored login; otherwise login is null here.
        tv_getVerificationCodeTips.setText(getString(R.string.CancelAccountVC_Note).replace("{email}", login.userName));

        set_verificationCode.setOnInputListener(new com.al.open.OnInputListener() {

            // The dialog's answer is ignored: this always sets RESULT_OK and closes, and
            // AccountManageActivity turns that into its own RESULT_OK exit.
            private void finishAfterDelete(boolean confirmed) {
                setResult(-1);
                finish();
            }

            private void showFinalConfirmation() {
                dismissLoading();
                showDialogWithCallback("", getString(R.string.CancelAccount_Alert_Note), confirmed -> finishAfterDelete(confirmed));
            }

            // Performs the same clearing steps as AccountManageActivity.logoutUser, but on the
            // thread started in onCodeVerified. The dialog is posted with runOnUiThread because
            // views may only be touched on the main thread.
            private void clearSessionAndLogout(final LoginResponse loginResponse) {
                AppSettings.getInstance().setLoginResponse(null);
                AppSettings.getInstance().setToken("");
                DeviceNameStore.clear();
                DeviceNameStore.removeForUser(loginResponse.userUniID);
                ConnectionManager.getCurrent().setUserUniId("");
                ConnectionManager.getCurrent().setState(0);
                App.getInstance().clearCache();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFinalConfirmation();
                    }
                });
            }

            private void onCodeVerified(final LoginResponse loginResponse, Boolean success) {
                // Only an explicit FALSE stops here. TRUE goes on to the logout, and so does null,
                // because Boolean.FALSE.equals(null) is false.
                if (Boolean.FALSE.equals(success)) {
                    dismissLoading();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        clearSessionAndLogout(loginResponse);
                    }
                }).start();
            }

            @Override
            public void onInputFinished(String code) {
                Log.i(CancelUserActivity.logTag, "onInputFinished: " + code);

                showLoading();
                // login was read once in setupViews and is captured here, so its userUniID is the
                // one removed from DeviceNameStore after the deletion.
                ServerApi.cancelUser(code).subscribe(success -> onCodeVerified(login, success), new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException ex) {
                        // The server's error message is shown in a dialog, and the screen stays
                        // open.
                        dismissLoading();
                        Log.e(logTag, "cancelUser: " + ex.getMessage());

                        showTextDialog("", ex.getMessage());
                    }
                });

            }
        });
    }

    /**
     * One tick lowers the count, redraws the label and schedules the next tick. For example, 60
     * becomes 59, the label shows 59, and scheduleCountdown posts the next tick one second later.
     */
    private void tickCountdown() {
        remainingSeconds--;
        updateVerifyButton(false, remainingSeconds);
        scheduleCountdown();
    }

    private void onNavigateBack(View view) {
        finish();
    }

    /**
     * The countdown starts whether success is true or false. Only a request error, handled in the
     * callback, leaves the button unchanged.
     */
    private void onVerifyCodeSent(Boolean success) {
        dismissLoading();
        Log.i(logTag, "getVerifyCode: " + (success ? "true" : "false"));

        updateVerifyButton(false, remainingSeconds);

        scheduleCountdown();
    }

    /**
     * When clickable, the button gets the theme background and its plain label. Otherwise it gets
     * the pressed color and a label showing the remaining seconds.
     */
    private void updateVerifyButton(boolean clickable, int remainingSeconds) {
        btn_getVerificationCode.setClickable(clickable);
        if (clickable) {
            btn_getVerificationCode.setBackgroundResource(R.drawable.sel_layout_layout_translucent_theme_custom1);
            btn_getVerificationCode.setText(getString(R.string.CancelAccount_Button));
        } else {
            btn_getVerificationCode.setBackgroundColor(getColor(R.color.layout_translucent_bg_pressed_true1));
            // String.replace swaps the literal "%d" rather than formatting it, so 42 remaining
            // seconds puts "42" wherever "%d" appears.
            String buttonText = getString(R.string.CancelAccount_Button2).replace("%d", "" + remainingSeconds);
            btn_getVerificationCode.setText(buttonText);
        }
    }


    /**
     * When the count is 0 or below, this resets it to 60 and re-enables the button instead of
     * posting. Otherwise it posts one tick 1000 ms later. The button stays unclickable while
     * counting, which keeps a second countdown chain from starting.
     */
    public void scheduleCountdown() {
        if (remainingSeconds <= 0) {
            remainingSeconds = countdownSeconds;
            updateVerifyButton(true, remainingSeconds);
        } else if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tickCountdown();
                }
            }, 1000);
        }
    }

    /**
     * -----------------------------------------------------------------------------------------
     * Click Events
     * ----------------------------------------------
     */

    @OnClick(R.id.btn_getVerificationCode)
    public void onBtnGetVerifyCodeClicked(View view) {
        showLoading();
        // The code is requested for the stored login's userName. On a request error only the
        // loading indicator is dismissed, so the button stays clickable for another try.
        ServerApi.verifyUserCode(AppSettings.getInstance().getLoginResponse().userName).subscribe(success -> onVerifyCodeSent(success), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException ex) {
                dismissLoading();

                Log.e(logTag, "getVerifyCode: " + ex.getMessage());
            }
        });
    }

    /**
     * ----------------------------------------------
     * Activity Life Cycle
     * ----------------------------------------------
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_cancel_user);
        ButterKnife.bind(this);
        createHandler();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing every pending tick here keeps tickCountdown from touching views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

}
