/*
 * Shows a crash notice, started through start with a text key, and lets the user quit, copy a
 * report to the clipboard or post it to a server. The report text is built once in onCreate from
 * the key, the app version and the device model, and both copy and upload use that string. Upload
 * sends JSON with OkHttp off the main thread and returns to it for the result; a successful upload
 * or a copy closes the screen, while a failed upload only shows a toast and keeps the screen open.
 */
package com.welrerio.wifi.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

public class CrashDialogActivity extends AppCompatActivity {

    /**
     * Intent extra name shared by start, which writes it, and collectCrashInfo, which reads it.
     */
    private static String EXTRA_KEY_NAME="EXTRA_KEY";

    /**
     * Where uploadCrashReport posts the report. A setting, so that a run or test can point it
     * elsewhere.
     */
    public static String reportUrl = "https://assist.vendor.example:4473/mawoniph/feedback/handle/log";

    private String crashInfo = "";

    private void collectCrashInfo(){
        String v1 = App.getInstance().getVersionName();
        final String build = String.valueOf(App.getInstance().getVersionCode());
        // Example: version name 1.2 and code 5 give "1.2 (build 5)".
        v1 = v1 + " (build " + build + ")";

        StringBuilder mi = new StringBuilder();
        mi.append("Product model:").append(Build.MODEL).append(".\n")
                .append( "Android version: ").append(Build.VERSION.RELEASE);

        // The key heads the report, then a dashed line, the version line and the device lines; a
        // missing extra appears as the text "null".
        String key = getIntent().getStringExtra(EXTRA_KEY_NAME);
        StringBuilder sb = new StringBuilder();
        sb.append(key).append("\n").append("-----------------------").append("\n\n")
                .append("App version:" + v1).append(".\n").append(mi.toString());
        crashInfo = sb.toString();
    }

    private void onReportClick(DialogInterface dialog, int which) {
        uploadCrashReport();
    }

    private void onCopyClick(DialogInterface dialog, int which){
        // Uses the application context for clipboard and toast, then closes this screen.
        ClipboardManager cmb = (ClipboardManager) App.getInstance().getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("app_crash_info", crashInfo);
        cmb.setPrimaryClip(clipData);
        Toast.makeText(App.getInstance(), R.string.crash_dialog_copy_success_tips, Toast.LENGTH_SHORT).show();
        finish();
    }


    private AlertDialog crashDialog;

    public static void start(String key){
        Context appContext = App.getInstance().getApplicationContext();
        Intent intent = new Intent(appContext, CrashDialogActivity.class);
        // NEW_TASK is needed because the start comes from the application context rather than an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(EXTRA_KEY_NAME, key);
        appContext.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty layout, so only the dialog is visible.
        setContentView(new FrameLayout(this));
        collectCrashInfo();

        // Not cancelable, so the dialog closes only through one of its three buttons.
        crashDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.app_name)).setMessage(getString(R.string.txt_app_crash)).setCancelable(false)
                .setPositiveButton(R.string.str_OK, (dialog, which) -> {
                    // OK ends the whole process, not only this screen.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                })
                .setNeutralButton(R.string.txt_app_crash_report, (dialog, which) -> onReportClick(dialog, which))
                .setNegativeButton(R.string.crash_copy_clipboard, ((dialog, which) -> onCopyClick(dialog, which)))
                .create();

        crashDialog.show();
    }

    public void uploadCrashReport(){
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.show();

        final String URLPath1 = reportUrl;


        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HttpLoggingInterceptor())
                .build();

        // Body shape: typeDetail is the app name plus " Crash", logContent is the collected text
        // and fromAppData is a nested object whose appType is Android.
        Map<String, Object> map = new HashMap<>();
        map.put("typeDetail", getString(R.string.app_name) + " Crash");
        map.put("logContent", crashInfo);
        Map<String,String> fromApp = new HashMap<>();
        fromApp.put("appType", "Android");
        map.put("fromAppData", fromApp);

        String json = JsonConverter.getInstance().toJson(map);
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        Request request = new Request.Builder()
                .url(URLPath1)
                .post(requestBody)
                .build();

        // enqueue runs the call on OkHttp's own thread, so results are posted back with
        // runOnUiThread before touching the dialog or toasts.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                boolean ok = response.isSuccessful();
                // Closed at once because only the status is read; a non-2xx status counts as
                // failure, just like a network error.
                response.close();
                if (ok) {
                    runOnUiThread(() -> showUploadSuccess(dialog));
                } else {
                    runOnUiThread(() -> showUploadFailure(dialog));
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(() -> showUploadFailure(dialog));
            }

            private void showUploadSuccess(ProgressDialog dialog){
                dialog.dismiss();
                Toast.makeText(CrashDialogActivity.this, R.string.upload_success_tips, Toast.LENGTH_SHORT).show();
                finish();
            }

            private void showUploadFailure(ProgressDialog dialog){
                dialog.dismiss();
                Toast.makeText(CrashDialogActivity.this, R.string.upload_failed_tips, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
