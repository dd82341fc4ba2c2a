/*
 * Runs the app's main BLE Flutter screen on an EngineBindings engine and adds auto-connect
 * handling on top of ZGFlutterActivity. Its overrides call through to the parent, so the parent's
 * PluginManager plugins, intent reading, and ConnectionManager setup and close still run. An
 * AutoConnectingChecker watches the application's activities while this one lives. A cancel
 * request arriving through onNewIntent is forwarded to Dart.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.welrerio.wifi.WebService.NewHttp.JsonConverter;
import com.welrerio.wifi.flutter.engine.EngineBindings;
import com.welrerio.wifi.flutter.engine.EngineBindingsDelegate;
import com.welrerio.wifi.flutter.plugin.ble_app.AutoConnectPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.AutoConnectingChecker;

import io.flutter.embedding.android.DrawableSplashScreen;
import io.flutter.embedding.android.SplashScreen;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StringCodec;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.HashMap;
import java.util.Map;

public class WelrerioBleFlutterActivity extends ZGFlutterActivity implements EngineBindingsDelegate {
    private EngineBindings engineBindings;
    private AutoConnectingChecker autoConnectingChecker;

    @Override
    public String getInitRoute() {
        String appName = "com.PIX01.blev2";
        // split takes a regex, so the dot is escaped. "com.PIX01.blev2" yields
        // ["com","PIX01","blev2"], and index 1 gives appKey "PIX01", which JsonConverter
        // serializes into the route's params.
        String[] appNameArray = appName.split("\\.");

        Map<String, String> map = new HashMap<String, String>();
        map.put("appKey", appNameArray[1]);
        String param = JsonConverter.getInstance().toJson(map);
        return "3/main?params=" + param;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        engineBindings = new EngineBindings(this, this, null);
        super.onCreate(savedInstanceState);
        engineBindings.attach();
        autoConnectingChecker = new AutoConnectingChecker();
        // It is registered on the Application so it receives lifecycle callbacks from every
        // activity. onDestroy unregisters it and clears the field, so a second removal is skipped.
        getApplication().registerActivityLifecycleCallbacks(autoConnectingChecker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        engineBindings.detach();
        if (autoConnectingChecker != null) {
            getApplication().unregisterActivityLifecycleCallbacks(autoConnectingChecker);
            autoConnectingChecker = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String result = intent.getStringExtra("AutoConnectPluginResult");
        // Calling equals on the literal handles a null extra. To receive the message, the Dart
        // side must listen on the "AutoConnectEvent" channel with a string codec.
        if ("cancelConnect".equals(result)) {
            new BasicMessageChannel<>(getFlutterEngine().getDartExecutor(), "AutoConnectEvent",
                    StringCodec.INSTANCE).send("cancelConnect");
        }
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return engineBindings.engine;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity,
                                     FlutterEngine flutterEngine) {
        // This plugin is added before super.providePlatformPlugin, where ZGFlutterActivity
        // registers the PluginManager set.
        flutterEngine.getPlugins().add(new AutoConnectPlugin());
        return super.providePlatformPlugin(activity, flutterEngine);
    }

    @Override
    public SplashScreen provideSplashScreen() {
        SplashScreen s = super.provideSplashScreen();
        if (s != null) {
            return s;
        } else {
            // getIdentifier returns 0 when the app package has no splash_bg drawable. A null
            // return from this method means no splash screen is shown.
            int splashId = getResources().getIdentifier(getPackageName() + ":drawable/" + "splash_bg", null, null);
            if (splashId != 0) {
                Drawable drawable = ContextCompat.getDrawable(this, splashId);
                if (drawable != null) {
                    DrawableSplashScreen mSplashScreen = new DrawableSplashScreen(drawable);
                    return mSplashScreen;
                }
            }
        }
        return null;
    }
}
