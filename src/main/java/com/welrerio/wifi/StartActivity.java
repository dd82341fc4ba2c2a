/*
 * Launch screen. onCreate shows a layout and finishes at once when the launcher opens it in a task
 * that already has other activities. Otherwise it initializes the app, starts a background thread
 * that stores a client id if none is saved, and goes straight to the main screen.
 */
package com.welrerio.wifi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.observer.ActivityLauncher;

public class StartActivity extends ActivityBase {
    private static final String TAG = StartActivity.class.getName();

    /**
     * 直接跳转到主界面
     */
    private void openMainAndFinish() {
        ActivityLauncher.startMainActivity(this);
        finish();
    }

    private void startInit() {
        App.getInstance().initialize();

        /*
         * 用于生成用户ID
         */
        new Thread(() -> {
            ensureClientId();
        }).start();


        // This does not wait for the id thread, so the main screen may start before CLIENT_ID is
        // saved.
        openMainAndFinish();

    }

    private void ensureClientId() {
        String id = AppSettings.getInstance().getString("CLIENT_ID", "");
        if (TextUtils.isEmpty(id)) {
            String androidID = Settings.System.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
            String serialNumber = Build.SERIAL;
            // The id is the Android ID string followed directly by the build serial, with no
            // separator.
            AppSettings.getInstance().putString("CLIENT_ID", androidID + serialNumber);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        // A launcher MAIN intent that arrives when this is not the task root means the app's task
        // is already running. Finishing shows that task as it was instead of initializing again.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(action)) {
                    finish();
                    return;
                }
            }
        }

        startInit();

    }
}
