/*
 * Hosts a DSBridge web page that lists third-party integrations and turns calls from its
 * JavaScript into native screens. initWebView registers a JsBridgeHandler whose callback maps the
 * method name callBackAlexa to BindToAlexaActivity and callBackIFTTT to IFTTTServiceActivity. It
 * then loads the page with the user's URI-encoded email and the app version code. The toolbar back
 * icon steps back through web history and is visible only while the web view can go back, and the
 * finish icon closes the screen.
 */
package com.welrerio.wifi.activity.DsBridge.BindToThird;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityBase;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.AlexaResult;
import com.welrerio.wifi.activity.Pay.IFTTTServiceActivity;
import com.welrerio.wifi.activity.jsbridge.JsBridgeHandler;
import com.welrerio.wifi.billing.PurchaseManager;

import wendu.dsbridge.DWebView;

public class BindToThirdActivity extends ActivityBase {
    DWebView webView;
    ImageView backButton;
    ImageView finishButton;
    TextView titleText;

    private void openAlexaActivity(){
        Intent intent = new Intent(this,BindToAlexaActivity.class);
        startActivity(intent);
    }
    /**
     * Opens the IFTTT screen only when PurchaseManager reports Play services available. Otherwise
     * it shows the not-supported toast.
     */
    private void openIftttActivity(){
        if (PurchaseManager.isPlayServicesAvailable(this)) {
            Intent intent = new Intent(this, IFTTTServiceActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this,R.string.not_support_GooglePay,Toast.LENGTH_SHORT).show();
        }
    }
    private void initWebView() {
        webView = findViewById(R.id.webview);
        ProgressBar progressBar = findViewById(R.id.progressBar);
        WebSettings webSetting = webView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setAllowContentAccess(true);
        JsBridgeHandler jsBridgeHandler = new JsBridgeHandler();
        // Any other method name is ignored. onAlexaResult is empty, so Alexa results sent by the
        // page have no effect here.
        jsBridgeHandler.setCallback(new JsBridgeHandler.Callback() {
            @Override
            public void onMethodCalled(String methodName) {
                if (methodName.equals("callBackAlexa")){
                    openAlexaActivity();
                }else if (methodName.equals("callBackIFTTT")){
                    openIftttActivity();
                }
            }

            @Override
            public void onAlexaResult(AlexaResult alexaResult) {

            }
        });
        // Registers the handler under a null namespace, so the page calls its methods without a
        // prefix.
        webView.addJavascriptObject(jsBridgeHandler, null);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Rechecked after each page load so the icon follows history. For example, after
                // the user follows one link canGoBack is true and the icon appears, and on the
                // first page it stays hidden.
                if (view.canGoBack()){
                    backButton.setVisibility(View.VISIBLE);
                }else {
                    backButton.setVisibility(View.GONE);
                }
            }
        });
         webView.setWebChromeClient(new WebChromeClient() {
             @Override
             public void onProgressChanged(WebView view, int newProgress) {
                 // Progress below 100 shows the bar at that value, and 100 hides it.
                 if (newProgress == 100){
                     progressBar.setVisibility(View.GONE);
                 }else {
                     progressBar.setVisibility(View.VISIBLE);
                     progressBar.setProgress(newProgress);
                 }
                 super.onProgressChanged(view, newProgress);
             }

             @Override
             public void onReceivedTitle(WebView view, String title) {
                 super.onReceivedTitle(view, title);
                 titleText.setText(R.string.menu_third);
             }
         });
        webView.loadUrl("http://support.example:8089/wifi/thirdParty?fromApp=YOUR_APP_ID&accountEmail="+Uri.encode(AppSettings.getInstance().getLoginResponse().userEmail)+"&webType=Android&buildVersion=" + App.getInstance().getVersionCode() +"&openPay=false");

    }

    private void onBackPressedClick(View v){
        webView.goBack();
    }
    private void onFinishClick(View v){
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_to_third);
        // Runs before backButton and titleText are looked up. The web callbacks that use them
        // arrive on the main thread after onCreate returns, when both are already set.
        initWebView();
        backButton = findViewById(R.id.iv_back);
        finishButton = findViewById(R.id.iv_finish);
        titleText = findViewById(R.id.toolbar_title);
        // Hidden until onPageFinished finds history to go back to.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(this::onBackPressedClick);
        finishButton.setOnClickListener(this::onFinishClick);
    }
}
