/*
 * Opens a web page named in the launching intent inside a bridged WebView, and turns an
 * authorization result that the page reports through the JavaScript bridge into an activity
 * result. onCreate reads the "weburl" and "state" extras and rejects any URL that is not http or
 * https. Only then does it call loadUrl, which wires the bridge handler and the page and progress
 * callbacks before loading. When the bridge reports a code whose state matches the saved one, the
 * code is checked with the server and the boolean outcome returns to the caller as the "result"
 * extra; every other outcome returns false. The toolbar back button steps back through history and
 * the finish button closes the screen.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.WebService.Models.AlexaResult;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.activity.jsbridge.JsBridgeHandler;
import com.welrerio.wifi.devicehttp.ServerApi;

import wendu.dsbridge.DWebView;

public class ShowWebActivity extends ActivityBase {
    DWebView webView;
    /**
     * Value of the "state" extra from the launching intent; the page's result must carry the same
     * state before its code is checked with the server.
     */
    String state;
    ImageView backButton;
    ImageView finishButton;
    TextView titleView;

    private void loadUrl(String url) {
        webView = findViewById(R.id.webview);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        JsBridgeHandler bridgeHandler = new JsBridgeHandler();
        bridgeHandler.setCallback(new JsBridgeHandler.Callback() {
            @Override
            public void onAlexaResult(AlexaResult result) {
                Intent intent = new Intent();
                // A missing code, or a state that differs from the one this activity started with,
                // ends the flow without contacting the server.
                if (TextUtils.isEmpty(result.code) || !state.equals(result.state)) {
                    boolean isUserCancel = result.error.equals("access_denied");
                    intent.putExtra("result", false);
                    // Only the "access_denied" error is reported as RESULT_CANCELED; any other
                    // failure is RESULT_OK with "result" false, so callers must read the extra and
                    // not just the result code.
                    if (isUserCancel) {
                        ShowWebActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                    } else {
                        ShowWebActivity.this.setResult(Activity.RESULT_OK, intent);
                    }
                    ShowWebActivity.this.finish();

                    return;
                }

                // Server verification is asynchronous; the activity stays open until one of the
                // two callbacks reaches finish.
                ServerApi.checkOsCode("android", result.code).subscribe(isSuccess -> {
                    intent.putExtra("result", isSuccess.booleanValue());
                    ShowWebActivity.this.setResult(Activity.RESULT_OK, intent);

                    ShowWebActivity.this.finish();

                }, new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException result) {
                        // The result is set before the dialog, so it is already in place while
                        // finish waits for the user to confirm; the error code replaces the "{%@}"
                        // placeholder in the localized title.
                        intent.putExtra("result", false);
                        ShowWebActivity.this.setResult(Activity.RESULT_OK, intent);
                        ShowWebActivity.this.showDialogWithCallback(
                                ShowWebActivity.this.getString(R.string.error_code).replace("{%@}", result.getErrorCode() + ""),
                                result.getMessage(), confirmed -> ShowWebActivity.this.finish());
                    }
                });


            }

            @Override
            public void onMethodCalled(String result) {

            }

        });

        // Exposes the handler's methods to page scripts with a null namespace; the page can only
        // report results after this registration.
        webView.addJavascriptObject(bridgeHandler, null);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Recomputed after every finished load, so the back button appears only while the
                // WebView has history to return to.
                backButton.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                // Progress 100 hides the bar; any lower value shows it and sets its fill, so 40
                // leaves the bar visible at 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }

                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);

                titleView.setText(title);
            }
        });

        webView.loadUrl(url);
    }

    private void onBackClick(View view) {
        webView.goBack();
    }

    private void onFinishClick(View view) {
        finish();
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_web);
        backButton = findViewById(R.id.iv_back);
        finishButton = findViewById(R.id.iv_finish);
        titleView = findViewById(R.id.toolbar_title);
        // Stays hidden until the first finished page load shows whether back navigation is
        // possible.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(v -> this.onBackClick(v));
        finishButton.setOnClickListener(v -> this.onFinishClick(v));

        Intent intent = this.getIntent();
        String url = intent.getStringExtra("weburl");
        state = intent.getStringExtra("state");

        // A rejected URL closes the screen at once with no result set, so the caller sees its
        // default cancelled result.
        if (!isWebUrl(url)) {
            finish();
            return;
        }

        loadUrl(url);
    }
}
