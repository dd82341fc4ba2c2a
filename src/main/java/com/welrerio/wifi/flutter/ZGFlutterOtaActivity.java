/*
 * Hosts a Flutter page backed by an OtaPlugin for the device named in the "deviceId" extra. It
 * finishes with RESULT_OK when the plugin asks to pop back to native.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.welrerio.wifi.flutter.plugin.ota.OtaPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

public class ZGFlutterOtaActivity extends FlutterActivity implements OtaPlugin.OnOtaPluginListener {

    private OtaPlugin otaPlugin;

    @Override
    public void onPopToNativeWithResult(String content) {
        Log.d("TAG", "onPopToNativeWithResult");
        // The content string is not passed back, so the result intent carries no extras.
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();

    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity,
                                     FlutterEngine flutterEngine) {
        // This is read during onCreate, when the embedding sets up the engine. A missing extra
        // hands null to OtaPlugin.
        String deviceId = getIntent().getStringExtra("deviceId");
        Log.d("TAG", "getStringExtra deviceId:" + deviceId);

        otaPlugin = new OtaPlugin(deviceId);
        otaPlugin.setListener(this);

        flutterEngine.getPlugins().add(otaPlugin);
        return super.providePlatformPlugin(activity, flutterEngine);
    }

}
