/*
 * Shows the auto-connect tips Flutter page in a transparent window, on an engine held by
 * EngineBindings. The bindings are built before super.onCreate, because the Flutter embedding asks
 * provideFlutterEngine for the engine inside that call. They are attached after that call, and
 * onDestroy detaches them.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.welrerio.wifi.flutter.engine.EngineBindings;
import com.welrerio.wifi.flutter.engine.EngineBindingsDelegate;
import com.welrerio.wifi.flutter.plugin.ble_app.AutoConnectPlugin;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class BleAutoConnectTipFlutterActivity extends FlutterActivity implements EngineBindingsDelegate {
    private EngineBindings engineBindings;

    @Override
    public String getInitRoute() {
        // A missing extra gives null, and JSONObject.put with a null value stores no key, so
        // params fall back to {}. With id "A1" and type "2" the route is
        // 3/auto_connect_tips?params={"id":"A1","type":"2"}. The JSON is appended as it is,
        // without URL encoding.
        Intent intent = getIntent();
        String mac = intent.getStringExtra("id");
        String editor = intent.getStringExtra("type");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", mac);
            jsonObject.put("type", editor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "3/auto_connect_tips?params=" + jsonObject;
    }

    @Override
    public String getInitialRoute() {
        return super.getInitialRoute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        engineBindings = new EngineBindings(this, this, null);
        // FlutterActivity reads this extra during onCreate to choose a transparent background, so
        // it has to be set before super.onCreate.
        getIntent().putExtra("background_mode", "transparent");
        super.onCreate(savedInstanceState);
        engineBindings.attach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        engineBindings.detach();
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        return engineBindings.engine;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new AutoConnectPlugin());
        flutterEngine.getPlugins().add(new FlutterBleControl());
        return super.providePlatformPlugin(activity, flutterEngine);
    }

}
