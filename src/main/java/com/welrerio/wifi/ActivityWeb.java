package com.welrerio.wifi;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.PIX01.blev2.R;

/**
 * Shows one web page, such as the privacy policy, under a toolbar. The extras "Title" and "Url"
 * give the toolbar title and the page; links open inside the screen.
 */
public class ActivityWeb extends ActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("Title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.a_web_webView);
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("Url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
