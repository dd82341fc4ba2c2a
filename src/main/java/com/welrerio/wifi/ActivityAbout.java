/*
 * Shows the installed app's version name and build code, and lets the user ask the server whether
 * a newer build exists. A check starts from the check button or the "new" badge. It sends the
 * version details through ServerApi and keeps a loading dialog up until either the result handler
 * or the error callback closes it. The status the server returns decides what happens: a prompt to
 * open the download page in a browser, or a toast that clears the stored HAS_NEW_UPDATE flag and
 * hides the badge. The badge is looked up in initViews, so onCreate must run before any result
 * arrives.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.SoAppUpdateDetail;
import com.welrerio.wifi.WebService.Models.SoAppUpdateInfo;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

public class ActivityAbout extends ActivityBase {
    /**
     * Assigned in initViews; handleUpdateInfo hides it when the server reports status 0.
     */
    private TextView newBadge;

    /**
     * Both outcomes close the loading dialog shown here. Success does it through handleUpdateInfo;
     * failure does it in the callback, which then shows the error dialog, and that dialog sends
     * the user to login on code 401.
     */
    private void checkForUpdate() {
        SoAppUpdateDetail d = new SoAppUpdateDetail();
        d.buildVersion = App.getInstance().getVersionCode();
        d.version = App.getInstance().getVersionName();
        d.fromApp = "PIXIE01";
        d.systemType = "Android";
        showLoading();
        ServerApi.checkAppVersion(d).subscribe(info -> handleUpdateInfo(info), new RequestErrorCallback() {
            @Override
            public void onRequestError(RequestErrorException e) {
                dismissLoading();
                showRequestError(e);
            }
        });
    }

    private void initViews() {
        TextView ver = this.findViewById(R.id.a_about_tvVer);
        ver.setText(App.getInstance().getVersionName() + " (Build " + App.getInstance().getVersionCode() + ")");
        TextView b = this.findViewById(R.id.a_about_btnCheckUpdate);
        b.setVisibility(View.VISIBLE);
        b.setOnClickListener(v -> onCheckUpdateClick(v));
        this.findViewById(R.id.a_about_btnPrivacyPolicy)
                .setOnClickListener(v -> onPrivacyPolicyClick(v));
        this.newBadge = this.findViewById(R.id.tv_new);
        // The badge's visibility comes from the stored flag, which defaults to false, so it stays
        // hidden until something stores true; this class only ever stores false.
        boolean hasNew = AppSettings.getInstance().getBoolean("HAS_NEW_UPDATE", false);
        this.newBadge.setVisibility(hasNew ? View.VISIBLE : View.GONE);
        newBadge.setOnClickListener(v -> onNewBadgeClick(v));
        findViewById(R.id.a_about_btnEvaluation).setVisibility(View.GONE);
    }

    /**
     * Receives true from the Yes button and false from No; only true opens the page, through
     * whatever app handles the view action.
     */
    private void openDownloadPageOnResult(boolean ok) {
        if (ok) {
            Uri uri = Uri.parse("https://service.example:4489/wifi/page/download/PIXIE01");
            startActivity(new Intent("android.intent.action.VIEW", uri));
        }
    }

    private void openDownloadPageOnUpdate(boolean ok) {
        if (ok) {
            Uri uri = Uri.parse("https://service.example:4489/wifi/page/download/PIXIE01");
            startActivity(new Intent("android.intent.action.VIEW", uri));
        }
    }

    /**
     * Closes the loading dialog before the prompt or toast appears. Any status other than 0, 1, 2
     * or 9 closes the loading dialog and shows nothing else.
     */
    private void handleUpdateInfo(SoAppUpdateInfo res) {
        dismissLoading();
        switch (res.status) {
            case 1:
                // Status 1 shows a fixed localized message under an empty title with Yes/No
                // buttons.
                showConfirmDialog("", getString(R.string.has_app_version_new),
                        v -> openDownloadPageOnResult(v));

                break;
            case 2:
            case 9: // has a newer version
                // Statuses 2 and 9 show the server-supplied content text, with Update and Cancel
                // buttons.
                showCustomConfirmDialog(getString(R.string.str_new_ver), res.content,
                        getString(R.string.str_update), getString(R.string.str_cancel),
                        v -> openDownloadPageOnUpdate(v));
                break;
            case 0: // current version is the newest
                showToastResource(R.string.current_app_version_new);
                // Storing false keeps the badge hidden the next time this screen opens.
                AppSettings.getInstance().putBoolean("HAS_NEW_UPDATE", false);
                this.newBadge.setVisibility(View.GONE);
                break;

        }
    }

    private void onCheckUpdateClick(View v) {
        checkForUpdate();
    }

    private void onPrivacyPolicyClick(View v) {
        // Opens the page inside the app's ActivityWeb, which reads it from the "Title" and "Url"
        // extras.
        Intent intent = new Intent(this.context, ActivityWeb.class);
        intent.putExtra("Title", getString(R.string.privacy_policy));
        intent.putExtra("Url", "https://service.example:4489/pixie/privacy/policy");
        this.startActivity(intent);
    }

    private void onNewBadgeClick(View v) {
        checkForUpdate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the shared context and theme; the layout must be set before
        // initViews looks up its views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setSupportActionBar(findViewById(R.id.toolbar));
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
