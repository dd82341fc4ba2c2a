/*
 * Works the account screen and the screens it opens for a result: logout, password change and
 * reset, region move, and account deletion by a mailed code. After each child screen finishes, its
 * result is passed back by hand to the account screen, which then closes with its own result code.
 * Each finished change ends the session, and logIn is used afterwards to show which password or
 * region the server now holds.
 */
package com.welrerio.wifi.activity.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.devicehttp.ServerApi;

import hexutil.PasswordEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The account screens as a signed-in user works them, against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends CloudTestBase {
    /**
     * Set by openAccount; opened and returnFrom both depend on it, so openAccount has to be called
     * first.
     */
    private AccountManageActivity account;

    /** Ann, signed in as the login screen does it, on her account screen. */
    private void openAccount() throws Exception {
        // The password is encoded the same way the login screen encodes it, so later logIn calls
        // with the same encoding succeed.
        signUp("ann@example.com", PasswordEncoder.encode("secret1"));
        // With no MACs given, this only creates the connection manager, because allMatch over an
        // empty list is true at once.
        loadCloudDevices();
        account = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
    }

    /** The screen the account screen opened for a result. */
    private <A extends Activity> A opened(Class<A> type) {
        // peek leaves the intent queued, so returnFrom can still take the same intent afterwards.
        Intent intent = shadowOf(account).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The closed screen's result handed back to the account screen, as Android does. */
    private void returnFrom(Activity child) throws Exception {
        // get removes the intent from the queue, so returnFrom works once for each opened screen.
        Intent intent = shadowOf(account).getNextStartedActivityForResult().intent;
        shadowOf(account).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // The account screen closes itself after it handles any of these results.
        idleUntil(account::isFinishing);
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    @Test
    public void theAccountIsShownAndLogoutClearsTheSession() throws Exception {
        openAccount();
        assertEquals("ann@example.com", ((TextView) account.findViewById(R.id.tv_username)).getText().toString());
        assertEquals("US", ((TextView) account.findViewById(R.id.tv_region)).getText().toString());

        account.findViewById(R.id.layout_logout).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(account::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertNull(AppSettings.getInstance().getLoginResponse());
        // After logout the token is an empty string, not null.
        assertEquals("", AppSettings.getInstance().getToken());
    }

    @Test
    public void aResetIsMailedAndAChangedPasswordEndsTheSession() throws Exception {
        openAccount();
        account.findViewById(R.id.layout_change_password).performClick();
        ChangePasswordActivity change = opened(ChangePasswordActivity.class);
        change.findViewById(R.id.btn_forget).performClick();
        // The mail notice has a "%@" placeholder, which is filled with the account name.
        awaitDialog(change.getString(R.string.oginAccount_instructionEmail).replace("%@", "ann@example.com"));
        press(DialogInterface.BUTTON_POSITIVE);

        type(change, R.id.et_old_password, "secret1");
        type(change, R.id.et_new_password, "secret2");
        type(change, R.id.et_new_password2, "secret2");
        change.findViewById(R.id.btn_confirm).performClick();
        awaitDialog(change.getString(R.string.tips_change_psd_success));
        press(DialogInterface.BUTTON_NEGATIVE);
        returnFrom(change);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertNull(AppSettings.getInstance().getLoginResponse());
        // Returns null on success: the new password signs in, which also opens a new session.
        assertNull(logIn("ann@example.com", PasswordEncoder.encode("secret2")));
    }

    @Test
    public void anotherRegionMovesTheAccountAndEndsTheSession() throws Exception {
        await(ServerApi.register("bob@example.com", "x", "EU"));
        openAccount();
        account.findViewById(R.id.ll_region).performClick();
        RegionActivity region = opened(RegionActivity.class);
        ListView regions = region.findViewById(R.id.lv_region);
        // Two regions are listed, EU first, because the server holds the US account and the EU
        // account.
        idleUntil(() -> regions.getAdapter().getCount() == 2);
        assertEquals("EU", regions.getAdapter().getItem(0));
        regions.performItemClick(null, 0, 0);
        returnFrom(region);
        // A region move returns result code 1, which is different from RESULT_OK.
        assertEquals(1, shadowOf(account).getResultCode());
        assertNull(AppSettings.getInstance().getLoginResponse());
        assertNull(logIn("ann@example.com", PasswordEncoder.encode("secret1")));
        // The new session reports the EU server code, so the account has moved.
        assertEquals("EU", AppSettings.getInstance().getLoginResponse().serverCode);
    }

    @Test
    public void theMailedCodeDeletesTheAccount() throws Exception {
        openAccount();
        account.findViewById(R.id.layout_delete_account).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        CancelUserActivity cancel = opened(CancelUserActivity.class);
        Button getCode = cancel.findViewById(R.id.btn_getVerificationCode);
        getCode.performClick();
        // The code button turns unclickable once the code request has gone out.
        idleUntil(() -> !getCode.isClickable());
        // No button is pressed: entering the code is enough to start the check, which then shows
        // the warning dialog.
        type(cancel, R.id.set_verificationCode, server.getVerifyCode("ann@example.com"));
        awaitDialog(cancel.getString(R.string.CancelAccount_Alert_Note));
        press(DialogInterface.BUTTON_NEGATIVE);
        returnFrom(cancel);
        assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
        assertNull(AppSettings.getInstance().getLoginResponse());
        // The server rejects the deleted account with error 10031.
        assertEquals(10031, logIn("ann@example.com", PasswordEncoder.encode("secret1")).getErrorCode());
    }

    @Test
    public void aWrongCodeKeepsTheAccountTheCodeWaitsAMinuteAndNoLoginClosesTheAccountScreen() throws Exception {
        loadCloudDevices();
        AccountManageActivity loggedOut = Robolectric.buildActivity(AccountManageActivity.class).setup().get();
        // Without a login, the account screen closes itself.
        idleUntil(loggedOut::isFinishing);

        signUp("ann@example.com", PasswordEncoder.encode("secret1"));
        CancelUserActivity cancel = Robolectric.buildActivity(CancelUserActivity.class).setup().get();
        Button getCode = cancel.findViewById(R.id.btn_getVerificationCode);
        getCode.performClick();
        idleUntil(() -> !getCode.isClickable());
        // The countdown starts at 60 seconds and replaces the %d in the label.
        assertEquals(cancel.getString(R.string.CancelAccount_Button2).replace("%d", "60"), getCode.getText().toString());
        // At 59 seconds the button is still locked, and it unlocks on the 60th second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(getCode.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(getCode.isClickable());

        // Chooses a code that always differs from the mailed one: "111111" when the mailed code is
        // "000000", and "000000" otherwise.
        type(cancel, R.id.set_verificationCode, server.getVerifyCode("ann@example.com").equals("000000") ? "111111" : "000000");
        awaitDialog(cancel.getString(R.string.ERROR_CODE_CHECK_CODE_ERROR));
        // A wrong code leaves the session and the account in place, so the same password still
        // signs in.
        assertTrue(AppSettings.getInstance().isRemoteLogin());
        assertNull(logIn("ann@example.com", PasswordEncoder.encode("secret1")));
    }
}
