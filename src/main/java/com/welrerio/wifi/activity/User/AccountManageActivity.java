/*
 * Shows the signed-in user's name and server region, and offers four actions: change password,
 * change region, delete account and log out. Every path that ends the session goes through
 * logoutUser, which wipes the stored session on an io thread and then reports back on the main
 * thread. onCreate binds the views and then calls loadAccountInfo, which must fill loginResponse
 * before any handler reads it. Child screens are started for a result with the request codes
 * below, and onActivityResult chooses the follow-up step from the code that comes back.
 */
package com.welrerio.wifi.activity.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.LoginResponse;
import com.welrerio.wifi.WebService.Models.Nation;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.database.DeviceNameStore;
import com.welrerio.wifi.devicehttp.ServerApi;

import io.reactivex.Observable;

public class AccountManageActivity extends ActivityBase {

    /**
     * These three request codes are passed to startActivityForResult and also sent under the "key"
     * extra; onActivityResult compares against them to know which child screen returned.
     */
    private final int requestChangePassword = 1111;
    private final int requestChangeServer = 2222;
    private final int requestCancelAccount = 3333;

    @BindView(R.id.ll_region)
    LinearLayout ll_region;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.tv_region)
    TextView tv_region;

    @BindView(R.id.tv_username)
    TextView tv_username;

    /**
     * Filled by loadAccountInfo during onCreate. The logout, region and password paths read
     * userUniID and serverCode from it, so they rely on a stored login having existed when the
     * screen opened.
     */
    private LoginResponse loginResponse;

    private void setupViews() {

    }

    /**
     * Used when there is no stored login. It closes without calling setResult, so the caller
     * receives the default canceled result.
     */
    private void finishWhenNotLoggedIn(Boolean success) {
        dismissLoading();
        finish();
    }

    /**
     * -1 is RESULT_OK, which tells the caller that the user is now logged out.
     */
    private void onLogoutResult(Boolean success) {
        dismissLoading();
        setResult(-1);
        finish();
    }

    private void onNavigateBack(View view) { finish(); }

    /**
     * Nothing happens unless the confirm dialog returned true. On true, logoutUser clears the
     * session and onLogoutResult closes the screen with RESULT_OK.
     */
    private void logout(boolean confirmed) {
        if (confirmed) {
            logoutUser(loginResponse.userUniID)
                    .subscribe(success -> onLogoutResult(success), Throwable::printStackTrace);
        }
    }

    /**
     * This path ends with result code 1, while the password, logout and cancel paths end with -1,
     * so the caller can tell a region switch apart from them.
     */
    private void finishWithSuccess(Boolean success) {
        dismissLoading();
        setResult(1);
        finish();
    }

    /**
     * When the server change succeeds, the session is cleared and the screen closes with code 1.
     * When it fails, the user stays logged in and sees the save-failed dialog.
     */
    private void onServerChangeResult(Boolean success) {
        dismissLoading();
        if (success) {
            logoutUser(loginResponse.userUniID)
                    .subscribe(userResult -> finishWithSuccess(userResult), Throwable::printStackTrace);
        } else {
            showTextDialog("", getString(R.string.time_Save_failed_Try));
        }
    }

    /**
     * A request error goes to the RequestErrorCallback, which hides the loading indicator and
     * shows the error. A normal reply, true or false, goes to onServerChangeResult.
     */
    private void changeRegion(Nation nation) {
        showLoading();
        ServerApi.changeServer(nation.serverCode).subscribe(result -> onServerChangeResult(result), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                AccountManageActivity.this.dismissLoading();
                AccountManageActivity.this.showRequestError(e);
            }
        });
    }

    // Clears the stored session and cached user data in the background, then emits true on the main thread.
    public static Observable<Boolean> logoutUser(final String userUniId) {
        // subscribeOn puts this block on an io thread. The emitter never calls onComplete, so each
        // subscriber gets a single true value, and the map turns any emitted value into true.
        return Observable.create(emitter -> {
            AppSettings.getInstance().setLoginResponse(null);
            AppSettings.getInstance().setToken("");
            DeviceNameStore.clear();
            DeviceNameStore.removeForUser(userUniId);
            ConnectionManager.getCurrent().setUserUniId("");
            ConnectionManager.getCurrent().setState(0);
            App.getInstance().clearCache();
            emitter.onNext(Boolean.TRUE);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(ignored -> Boolean.TRUE);
    }

    public void loadAccountInfo() {
        // A null login means there is no session. logoutUser still runs, using the connection
        // manager's id, to wipe any leftovers, and then finishWhenNotLoggedIn closes the screen.
        // The return keeps the text fields from reading a null response.
        loginResponse = AppSettings.getInstance().getLoginResponse();
        if (loginResponse == null) {
            showLoading();
            logoutUser(ConnectionManager.getCurrent().getUserUniId()).subscribe(result -> finishWhenNotLoggedIn(result), Throwable::printStackTrace);
            return;
        }
        tv_username.setText(loginResponse.userName);
        tv_region.setText(loginResponse.serverName);
    }

    @OnClick(R.id.layout_change_password)
    void changePassword() {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("key", requestChangePassword);
        startActivityForResult(intent, requestChangePassword);
    }

    @OnClick(R.id.ll_region)
    void changeServer() {
        Intent intent = new Intent(context, RegionActivity.class);
        intent.putExtra("key", requestChangeServer);
        startActivityForResult(intent, requestChangeServer);
    }

    @OnClick(R.id.layout_delete_account)
    void deleteAccount() {
        // Deleting takes two steps. This dialog must return true before CancelUserActivity opens,
        // and that screen's RESULT_OK is then handled in onActivityResult.
        showCustomConfirmDialog("", getString(R.string.CancelAccount_Note),
                getString(R.string.CancelAccount), getString(R.string.str_cancel), new BooleanCallback() {
            @Override
            public void onResult(boolean state) {
                if (state) {
                    Intent intent = new Intent(context, CancelUserActivity.class);
                    startActivityForResult(intent, requestCancelAccount);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch requires resultCode -1 (RESULT_OK), so a child screen that was canceled
        // changes nothing here.
        if (requestCode == requestChangePassword && resultCode == -1) {
            showLoading();
            AccountManageActivity.logoutUser(loginResponse.userUniID).subscribe(result -> onPasswordChanged(result), Throwable::printStackTrace);
            return;
        }

        if (requestCode == requestChangeServer && resultCode == -1) {
            // RegionActivity returns the chosen Nation as the serializable "nation" extra. No
            // request is sent if it is null or if its serverCode equals the current one when
            // letter case is ignored, for example a code that differs only in case.
            Nation nation = (Nation) data.getSerializableExtra("nation");
            if (nation != null && !nation.serverCode.equalsIgnoreCase(loginResponse.serverCode)) {
                changeRegion(nation);
            }
            return;
        }

        // CancelUserActivity has already cleared the session itself, so this screen only passes
        // RESULT_OK on and closes.
        if (requestCode == requestCancelAccount && resultCode == -1) {
            setResult(-1);
            finish();
        }
    }

    /**
     * A changed password always ends the session here: logoutUser has already run, and this closes
     * the screen with RESULT_OK.
     */
    private void onPasswordChanged(Boolean success) {
        dismissLoading();
        setResult(-1);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_manage_actitvity);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener((view -> onNavigateBack(view)));

        setupViews();
        loadAccountInfo();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @OnClick(R.id.layout_logout)
    void showLogoutDialog() {
        showConfirmDialog("", getString(R.string.login_status_Logout), confirm -> logout(confirm));
    }
}
