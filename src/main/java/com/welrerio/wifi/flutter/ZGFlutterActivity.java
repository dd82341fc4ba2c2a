/*
 * Base Flutter activity for device control pages on the default engine, and the parent of
 * WelrerioBleFlutterActivity. During super.onCreate the embedding calls providePlatformPlugin,
 * which registers plugins through PluginManager and listens to LedWifiPlugin, and then calls
 * configureFlutterEngine. After that, onCreate creates the ConnectionManager and reads the group
 * MACs, device type, wiring type and title from the intent. These values feed onClickedTimer, and
 * onDestroy closes the current ConnectionManager.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.ArrayList;
import java.util.Objects;

public class ZGFlutterActivity extends FlutterActivity implements LedWifiPlugin.OnLedWifiPluginListener {
    public final static int RESULT_CODE = 98;
    private int _DeviceType;
    private int _wiringType = 5;
    private String _Title = "";

    private ArrayList<String> _deviceMacList;
    private ArrayList<BaseDeviceInfo> _devicesList = new ArrayList<>();
    private PluginManager pluginManager;

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void onClickedTimer() {
        Intent intent = new Intent(ZGFlutterActivity.this, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", _Title);
        intent.putExtra("DEVICE_TYPE", _DeviceType);
        intent.putExtra("GROUP_DEVICE_MAC", _deviceMacList);
        intent.putExtra("WIRING_TYPE", _wiringType);
        getActivity().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Objects.equals("blev2", "blev2")) {
            // This runs after super.onCreate, so the plugins are already registered by the time
            // the ConnectionManager is created.
            ConnectionManager.createConnectionManager(null);
        }

        Intent intent = getIntent();
        _deviceMacList = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        // MACs with no match in the current ConnectionManager are skipped. The default result,
        // code 98 with REFRESH_DEVICES, stands unless onPopToNativeWithResult replaces it with
        // RESULT_OK.
        if (_deviceMacList != null) {
            for (String deviceMac : _deviceMacList) {
                if (ConnectionManager.getCurrent() != null) {
                    BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(deviceMac);
                    if (device != null) {
                        _devicesList.add(device);
                    }
                }

            }
            Intent intent1 = new Intent();
            intent1.putExtra("REFRESH_DEVICES", _deviceMacList);
            setResult(RESULT_CODE, intent1);
        }

        // The defaults are device type 0 and wiring type 5, and a missing title becomes null.
        _DeviceType = intent.getIntExtra("DEVICE_TYPE", 0);
        _wiringType = intent.getIntExtra("WIRING_TYPE", 5);
        _Title = intent.getStringExtra("DEVICE_TITLE");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (Objects.equals("blev2", "blev2")) {
            // This pairs with the createConnectionManager call in onCreate.
            ConnectionManager.getCurrent().Close();
        }

    }


    @Override
    public void onPopToNativeWithResult(String content) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity,
                                     FlutterEngine flutterEngine) {
        // initPlugin builds a new plugin set on each call. The listener can only be set after it,
        // because getLedWifiPlugin returns null before then.
        if (pluginManager == null) {
            pluginManager = new PluginManager();
        }
        pluginManager.initPlugin(activity, flutterEngine);
        pluginManager.getLedWifiPlugin().setListener(this);
        return super.providePlatformPlugin(activity, flutterEngine);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // The generated plugins are registered after the PluginManager set that
        // providePlatformPlugin added.
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        super.configureFlutterEngine(flutterEngine);
    }
}
