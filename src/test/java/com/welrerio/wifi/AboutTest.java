package com.welrerio.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.welrerio.wifi.devicehttp.CloudTestBase;
import com.welrerio.wifi.flutter.plugin.ble_app.utils.NativeNavigationUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/**
 * The about screen as Flutter's page_app_about opens it, against the cloud server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends CloudTestBase {

    @Test
    public void aboutShowsTheVersionChecksForANewerOneAndOpensThePrivacyPage() throws Exception {
        Intent intent = NativeNavigationUtil.createAppAboutPageIntent(RuntimeEnvironment.getApplication(), new HashMap<>());
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class, intent).setup().get();
        // The version label reads "1.0 (Build 1)" for this build.
        assertEquals("1.0 (Build 1)", ((TextView) about.findViewById(R.id.a_about_tvVer)).getText().toString());

        about.findViewById(R.id.a_about_btnCheckUpdate).performClick();
        // The server offers no newer version yet, so this check ends in the toast text
        // current_app_version_new.
        idleUntil(() -> about.getString(R.string.current_app_version_new).equals(ShadowToast.getTextOfLatestToast()));

        server.setNewAppVersion("1.1", "Faster scenes");
        about.findViewById(R.id.a_about_btnCheckUpdate).performClick();
        // Once the server offers 1.1, the same button shows a dialog; its title is str_new_ver and
        // its message is the notes set on the server.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(about.getString(R.string.str_new_ver), shadowOf(dialog).getTitle().toString());
        assertEquals("Faster scenes", shadowOf(dialog).getMessage().toString());

        about.findViewById(R.id.a_about_btnPrivacyPolicy).performClick();
        // The intent the privacy button started is caught here and used to build ActivityWeb.
        Intent privacy = shadowOf(about).getNextStartedActivity();
        ActivityWeb web = Robolectric.buildActivity(ActivityWeb.class, privacy).setup().get();
        assertEquals(about.getString(R.string.privacy_policy), ((Toolbar) web.findViewById(R.id.toolbar)).getTitle().toString());
        // The web view loads exactly the "Url" extra carried by that intent.
        assertEquals(privacy.getStringExtra("Url"), shadowOf((WebView) web.findViewById(R.id.a_web_webView)).getLastLoadedUrl());
    }
}
