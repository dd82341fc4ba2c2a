package com.welrerio.wifi.activity.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The methods a page calls through DWebView's bridge to leave it: openUrl with the address to
 * open, openHelp for the help page. The page calls them on the bridge's thread; the callback is
 * told on the main thread.
 */
public class JsBridgeNavigator {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback callback;

    public interface Callback {
        void onOpenUrl(Object param);

        void onOpenHelp();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void openUrl(Object url) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onOpenUrl(url);
            }
        });
    }

    @JavascriptInterface
    public void openHelp(Object msg) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onOpenHelp();
            }
        });
    }
}
