/*
 * Hosts a Flutter page for a device group on its own engine and reports back to the calling
 * activity. Inside super.onCreate, the Flutter embedding first calls provideFlutterEngine, which
 * builds the EngineBindings named "mainGroup". It then calls providePlatformPlugin, which
 * registers plugins through PluginManager and makes this activity the LedWifiPlugin listener. The
 * group's MACs, device type, wiring type and title are read from the intent afterwards and reused
 * when the Flutter side asks for the timer list. onDestroy detaches the bindings and then destroys
 * their engine.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.engine.EngineBindings;
import com.welrerio.wifi.flutter.engine.EngineBindingsDelegate;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformPlugin;

import java.util.ArrayList;
import java.util.Objects;

public class EngineGroupFlutterActivity extends FlutterActivity implements EngineBindingsDelegate, LedWifiPlugin.OnLedWifiPluginListener {

    private int _DeviceType;
    private int _wiringType = 5;
    private String initRoute;
    private String _Title = "";

    private EngineBindings controlBindings;

    private ArrayList<String> _deviceMacList;
    private ArrayList<BaseDeviceInfo> _devicesList = new ArrayList<>();
    private PluginManager pluginManager;
    public static final int RESULT_CODE = 98;

    @Override
    public String getInitRoute() {
        return initRoute;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void onClickedTimer() {
        Intent intent = new Intent(EngineGroupFlutterActivity.this, ActivityCMDTimerList.class);
        intent.putExtra("DEVICE_TITLE", _Title);
        intent.putExtra("DEVICE_TYPE", _DeviceType);
        intent.putExtra("GROUP_DEVICE_MAC", _deviceMacList);
        intent.putExtra("WIRING_TYPE", _wiringType);
        getActivity().startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both literals are equal, so this always runs. The intent's "initRoute" extra is
        // therefore read only if initRoute is still empty. Both come before super.onCreate,
        // which reads the route through provideFlutterEngine.
        if (Objects.equals("blev2", "blev2")) {
            ConnectionManager.createConnectionManager(null);
            initRoute = "3/main?params={}";
        }
        Intent intent = getIntent();
        if (TextUtils.isEmpty(initRoute)) {
            initRoute = intent.getStringExtra("initRoute");
        }
        super.onCreate(savedInstanceState);

        // Each MAC is looked up in the current ConnectionManager. An unknown MAC, or the absence
        // of a current manager, leaves that MAC out of _devicesList without an error.
        _deviceMacList = intent.getStringArrayListExtra("GROUP_DEVICE_MAC");
        if (_deviceMacList != null) {
            for (String deviceMac : _deviceMacList) {
                if (ConnectionManager.getCurrent() != null) {
                    BaseDeviceInfo device = ConnectionManager.getCurrent().findDeviceInfoByMacAddress(deviceMac);
                    if (device != null) {
                        _devicesList.add(device);
                    }
                }

            }
            // The default result, code 98 carrying the MAC list as REFRESH_DEVICES, is set up
            // front so the caller gets it whenever the activity finishes. onPopToNativeWithResult
            // overwrites it with RESULT_OK.
            Intent intent1 = new Intent();
            intent1.putExtra("REFRESH_DEVICES", _deviceMacList);
            setResult(RESULT_CODE, intent1);
        }

        // When the extras are absent, device type is 0 and wiring type is 5. A missing title
        // replaces the initial empty string with null.
        _DeviceType = intent.getIntExtra("DEVICE_TYPE", 0);
        _wiringType = intent.getIntExtra("WIRING_TYPE", 5);
        _Title = intent.getStringExtra("DEVICE_TITLE");

        // controlBindings exists only after super.onCreate has run provideFlutterEngine, so attach
        // must stay after that call.
        controlBindings.attach();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        controlBindings.detach();
        controlBindings.engine.destroy();
    }

    @Override
    public void onPopToNativeWithResult(String content) {
        Intent intent = new Intent();
        intent.putExtra("content", content);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public FlutterEngine provideFlutterEngine(Context context) {
        controlBindings = new EngineBindings(this, this, "mainGroup");
        return controlBindings.engine;
    }

    @Override
    public PlatformPlugin providePlatformPlugin(Activity activity,
                                     FlutterEngine flutterEngine) {
        // The PluginManager is created once per activity. initPlugin runs on every call and must
        // come before getLedWifiPlugin, which returns null until then.
        if (pluginManager == null) {
            pluginManager = new PluginManager();
        }
        pluginManager.initPlugin(activity, flutterEngine);
        pluginManager.getLedWifiPlugin().setListener(this);
        return super.providePlatformPlugin(activity, flutterEngine);
    }

}
