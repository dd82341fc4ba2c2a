/*
 * Opens the crash screen through CrashDialogActivity.start with a one-line message, builds the
 * started activity from the recorded intent, and presses one of its dialog buttons. The negative
 * button puts the report on the clipboard, shows a toast and finishes the screen. The neutral
 * button posts the report to reportUrl: on success the screen finishes and the server holds the
 * report; on a 404 a failure toast shows and the screen stays open.
 */
package com.welrerio.wifi.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.PIX01.blev2.R;
import com.google.gson.JsonObject;
import com.welrerio.wifi.devicehttp.CloudTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The crash screen as CrashDialogActivity.start opens it: the report copied, or sent to the crash
 * address, here the cloud server stand-in's.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends CloudTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    private CrashDialogActivity crashScreen(int button) {
        // Under Robolectric, start only records the intent on the application shadow, so the
        // activity is built from that intent here.
        CrashDialogActivity.start("java.lang.IllegalStateException: boom");
        Intent started = shadowOf(app).getNextStartedActivity();
        CrashDialogActivity crash = Robolectric.buildActivity(CrashDialogActivity.class, started).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the button click posted to the main looper before the caller checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
        return crash;
    }

    @Test
    public void theReportIsCopiedOrSentToTheCrashAddress() throws Exception {
        // The message, a divider line, a blank line and then the version line; startsWith allows
        // more text after it.
        String expected = "java.lang.IllegalStateException: boom\n-----------------------\n\nApp version:1.0 (build 1).\n";
        CrashDialogActivity copy = crashScreen(DialogInterface.BUTTON_NEGATIVE);
        String copied = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied.startsWith(expected));
        assertEquals(app.getString(R.string.crash_dialog_copy_success_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(copy.isFinishing());

        // The upload address is a static field, set before the screen opens so the neutral button
        // posts to the test server.
        CrashDialogActivity.reportUrl = server.getCrashReportUrl();
        CrashDialogActivity send = crashScreen(DialogInterface.BUTTON_NEUTRAL);
        idleUntil(send::isFinishing);
        assertEquals(app.getString(R.string.upload_success_tips), ShadowToast.getTextOfLatestToast());
        JsonObject report = server.getCrashReports().get(0);
        assertEquals(app.getString(R.string.app_name) + " Crash", report.get("typeDetail").getAsString());
        // The uploaded log must be exactly the text that the copy button put on the clipboard.
        assertEquals(copied, report.get("logContent").getAsString());
        assertEquals("Android", report.getAsJsonObject("fromAppData").get("appType").getAsString());
    }

    @Test
    public void aReportTheServerRejectsIsToldAsNotSentAndTheScreenStaysOpen() throws Exception {
        CrashDialogActivity.reportUrl = server.getCrashReportUrl().replace("/handle/log", "/handle/archive"); // a path the server answers 404
        CrashDialogActivity send = crashScreen(DialogInterface.BUTTON_NEUTRAL);
        // The upload runs asynchronously, so the wait is for any toast rather than for the screen
        // to finish, which it never does here.
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.upload_failed_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(send.isFinishing()); // the user can still copy the report
        // An empty list shows that the rejected request left no report on the server.
        assertTrue(server.getCrashReports().isEmpty());
    }
}
