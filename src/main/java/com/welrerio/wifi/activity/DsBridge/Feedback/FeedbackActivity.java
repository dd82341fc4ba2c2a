/*
 * Hosts a feedback web page and hands it a JSON snapshot of device, account, app and network
 * details. onCreate stores the optional "log" extra, configures the toolbar and WebView, and
 * gathers the details into feedbackInfo. It then loads the feedback page with the user name in its
 * query. Each time a page from the expected https host and port finishes loading, the snapshot is
 * serialized with Gson and pushed to the page through the "nativeToJs" bridge handler. Link
 * requests from the page go through a navigator bridge, and the page's file-picker requests open
 * the system image chooser, whose result is passed back to the stored page callback in
 * onActivityResult.
 */
package com.welrerio.wifi.activity.DsBridge.Feedback;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;
import com.google.gson.Gson;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.WebService.Models.FeedbackAllInfo;
import com.welrerio.wifi.WebService.Models.FeedbackDeviceInfo;
import com.welrerio.wifi.activity.jsbridge.JsBridgeNavigator;

import java.util.ArrayList;
import java.util.TimeZone;

import welrerio.wifi.library.net.WifiScanner;
import wendu.dsbridge.DWebView;

public class FeedbackActivity extends ActivityBase {
    /**
     * Optional log text from the launching intent; it is copied into the feedback only when
     * present.
     */
    private String log;
    /**
     * Filled from the connection manager in collectFeedbackInfo; each entry becomes one item of
     * feedbackList.
     */
    private ArrayList<BaseDeviceInfo> deviceList = new ArrayList<>();
    private FeedbackDeviceInfo currentDeviceInfo;
    private FeedbackAllInfo feedbackInfo = new FeedbackAllInfo();
    /**
     * Single-URI page callback; onActivityResult delivers to it only when fileCallbackAboveL is
     * null.
     */
    private ValueCallback<Uri> fileCallback;
    /**
     * Callback that WebView hands to onShowFileChooser; it is held until the chooser result
     * arrives and then cleared, so it is answered only once.
     */
    private ValueCallback<Uri[]> fileCallbackAboveL;

    DWebView webView;

    // 反馈页面 获取wifi名称时用
    private String getWifiSsid() {
        WifiScanner scanner = new WifiScanner(this);
        String ssid = scanner.getCurrentSsid();
        return ssid;
    }

    // 网页请求选择文件时，保存回调并打开系统图库
    public class FileChooserChromeClient extends WebChromeClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // Returning true tells WebView the app will answer this callback itself; the answer,
            // either the picked URIs or null, comes through onActivityResult.
            fileCallbackAboveL = valueCallback;
            FeedbackActivity.this.openFileChooser();
            return true;
        }
    }

    // 只能打开图库，无法拍照
    private static final int FILE_CHOOSER_RESULT_CODE = 10000;
    @TargetApi(21)
    private void handleFileChooserResult(final int requestCode, final int resultCode, Intent intent) {
        // Acts only on this activity's chooser request code while a multi-URI callback is pending;
        // any other result leaves the callback untouched.
        if(requestCode == FILE_CHOOSER_RESULT_CODE && fileCallbackAboveL != null) {
            Uri[] results = null;
            if(resultCode == Activity.RESULT_OK) {
                if(intent != null) {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    // A multi-item selection becomes the array, one URI per clip item in order.
                    if(clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for(int i=0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            results[i] = uri;
                        }
                    }
                    // A non-null data string replaces any clip list with a one-element array, so
                    // when both are set the result holds only that single URI.
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }
            // A cancelled pick or a missing intent delivers null, telling the page that no file
            // was chosen; clearing the field afterwards prevents a second delivery.
            fileCallbackAboveL.onReceiveValue(results);
            fileCallbackAboveL = null;
        }
    }

    private void openFileChooser() {
        // Asks for openable content of any image type, wrapped in a system chooser so the user
        // picks which app supplies it.
        String IMAGE_UNSPECIFIED = "image/*";
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(IMAGE_UNSPECIFIED);
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }


    /**
     * Must run after setContentView because it looks up the toolbar and WebView from the layout;
     * onCreate relies on webView being set here before it loads the page.
     */
    public void initWebView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.actionBar_title_feedback);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);

        // html 调用安卓本地的方法（打开链接）
        JsBridgeNavigator jsBridgeNavigator = new JsBridgeNavigator();
        jsBridgeNavigator.setCallback(new JsBridgeNavigator.Callback() {
            @Override
            public void onOpenUrl(Object param) {
                // The page's parameter is cast straight to String and used as the URL to open.
                openUrl((String)param);
            }

            @Override
            public void onOpenHelp() {
                openUrl("https://support.app.example:4489/blueTooth/device/help");
            }
        });
        webView.addJavascriptObject(jsBridgeNavigator, null);

        webView.setWebChromeClient(new FileChooserChromeClient());
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                dismissLoading();
                // This runs on every finished load of the feedback page, so reloads send the same
                // info again.
                Uri pageUri = Uri.parse(url);
                // Scheme, host and port must all match, so linked pages opened in the same WebView
                // do not receive the snapshot; Uri.getPort returns -1 when a URL omits its port,
                // so such a URL never matches.
                if ("https".equals(pageUri.getScheme()) && "feedback.app.example".equals(pageUri.getHost()) && pageUri.getPort() == 4473) {
                    sendFeedbackInfo();
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The loading indicator covers each navigation from its start until onPageFinished
                // dismisses it.
                showLoading();
            }
        });
    }

    /**
     * Builds feedbackInfo from the device list and app settings; it must run before the page load
     * in onCreate because the URL uses feedbackInfo.userName.
     */
    public void collectFeedbackInfo() {
        ArrayList<BaseDeviceInfo> al = ConnectionManager.getCurrent().getAllDeviceModules();
        deviceList.addAll(al);

        for (BaseDeviceInfo deviceInfo : deviceList) {
            currentDeviceInfo = new FeedbackDeviceInfo();
            currentDeviceInfo.setDeviceType(deviceInfo.getDeviceType());
            currentDeviceInfo.setDeviceName(deviceInfo.getName());
            currentDeviceInfo.setMacAddress(deviceInfo.getMacAddress());
            currentDeviceInfo.setVersionNum(deviceInfo.getLedVersionNum());
            // Local and remote are true only for the exact LocalConnected and RemoteOnLine states;
            // every other status maps to false.
            currentDeviceInfo.setLocal(deviceInfo.getConnectionStatusLocal() == BaseDeviceInfo.ConnectionStatusLocal.LocalConnected);
            currentDeviceInfo.setRemote(deviceInfo.getConnectionStatusRemote() == BaseDeviceInfo.ConnectionStatusRemote.RemoteOnLine);
            feedbackInfo.feedbackList.add(currentDeviceInfo);
        }

        feedbackInfo.userName = AppSettings.getInstance().getUserInfo().userName;
        feedbackInfo.token = AppSettings.getInstance().getToken();
        // For example, version name "2.1.0" and version code 57 give "2.1.0 (Build 57)".
        feedbackInfo.appVer = App.getInstance().getVersionName() + " (Build " + App.getInstance().getVersionCode() + ")";
        feedbackInfo.ssid = getWifiSsid();
        feedbackInfo.buildVersion = App.getInstance().getVersionCode();
        if(log != null) {
            feedbackInfo.log = log;
        }
        // The stored flag reads as false when the setting was never written.
        boolean localOnlyUsed = AppSettings.getInstance().getBoolean("SAVE_LocalOnly_MODE_USED", false);
        feedbackInfo.localModeUsed = localOnlyUsed;
        feedbackInfo.buglyDeviceId = AppSettings.getInstance().getLocalUserId();
        // Uses the ID of the device's default time zone, such as "Europe/Berlin", not an offset.
        feedbackInfo.timeZone = TimeZone.getDefault().getID();
    }

    public void sendFeedbackInfo() {
        Gson gson = new Gson();

        // key 和 value 组合成json, json为传到前端的value
        String s = gson.toJson(feedbackInfo);
        // The whole snapshot goes as the single argument of the page's "nativeToJs" handler, and
        // the page's reply is passed to the lambda, which tests it for "success".
        webView.callHandler("nativeToJs", new Object[] { s }, stringValue -> stringValue.equals("success"));
    }

    /**
     * @param requestCode 将该值与请求结果（由第三个参数data形参承载）的requestCode进行匹配。
     * @param resultCode 由子Activity通过其setResult()方法返回。若处理成功数据返回正常则为Activity.RESULT_OK(-1)，否则为Activity.RESULT_CANCELED(0)
     * @param data 请求结果的载体，Intent封装了该返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // With no page callback pending, for example after the result was already delivered,
            // the result is dropped.
            if (null == fileCallback && null == fileCallbackAboveL) return;
            // The single-URI path gets null when the pick was cancelled or returned no intent.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

            // The multi-URI callback takes precedence, and handleFileChooserResult rebuilds its
            // array from the intent itself.
            if (fileCallbackAboveL != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (fileCallback != null){
                fileCallback.onReceiveValue(result);
                fileCallback = null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Intent intent = getIntent();
        // Null when the launcher passes no log, in which case feedbackInfo.log is left unchanged.
        log = intent.getStringExtra("log");

        initWebView();
        collectFeedbackInfo();

        // Uri.encode with "@" allowed escapes everything else that is reserved, so "a b@c" becomes
        // "a%20b@c".
        webView.loadUrl("https://feedback.app.example:4473/feedback.html?userID=" + Uri.encode(feedbackInfo.userName, "@"));
    }
}
