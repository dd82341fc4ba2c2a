package com.welrerio.wifi.activity.jsbridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.welrerio.wifi.WebService.Models.AlexaResult;
import com.welrerio.wifi.WebService.NewHttp.JsonConverter;

/**
 * The methods the third-party pages call through DWebView's bridge. callBackAlexa and
 * callBackIFTTT ask the app to open that service's screen; callBackAlexaResult hands back the
 * Alexa authorization result as JSON ({"code":..,"state":..,"error":..}). The page calls them on
 * the bridge's thread; the callback is told on the main thread.
 */
public class JsBridgeHandler {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Callback callback;

    public interface Callback {
        /**
         * The page called the bridge method of this name.
         */
        void onMethodCalled(String methodName);

        void onAlexaResult(AlexaResult alexaResult);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @JavascriptInterface
    public void callBackAlexa(Object msg) {
        notifyMethodCalled("callBackAlexa");
    }

    @JavascriptInterface
    public void callBackIFTTT(Object msg) {
        notifyMethodCalled("callBackIFTTT");
    }

    @JavascriptInterface
    public void callBackAlexaResult(Object msg) {
        AlexaResult result = JsonConverter.getInstance().fromJson(String.valueOf(msg), AlexaResult.class);
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onAlexaResult(result);
            }
        });
    }

    private void notifyMethodCalled(String methodName) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onMethodCalled(methodName);
            }
        });
    }
}
