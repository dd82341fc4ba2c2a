/*
 * Hosts a Flutter page with a LedWifiPlugin whose pop callback returns the content string supplied
 * by Dart to the caller as RESULT_OK.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class ZGFlutterPickerActivity extends FlutterActivity implements LedWifiPlugin.OnLedWifiPluginListener {

    private LedWifiPlugin plugin;

    @Override
    public String getInitialRoute() {
        // Logs the route that FlutterActivity resolves, then returns it unchanged.
        String route = super.getInitialRoute();
        Log.d("TAG", route);
        return route;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity,
                                     FlutterEngine flutterEngine) {
        // A new plugin is created each time the embedding asks for a platform plugin, with this
        // activity as its listener.
        plugin = new LedWifiPlugin();
        plugin.setListener(this);
        flutterEngine.getPlugins().add(plugin);

        return super.providePlatformPlugin(activity, flutterEngine);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        super.configureFlutterEngine(flutterEngine);
    }

    /**
     * Timer requests from the plugin are ignored on this page.
     */
    @Override
    public void onClickedTimer() {

    }

    @Override
    public void onPopToNativeWithResult(String content) {
        // The caller reads the returned value from the "content" extra.
        Intent intent = new Intent();
        intent.putExtra("content", content);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }
}
