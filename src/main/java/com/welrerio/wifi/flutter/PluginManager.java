/*
 * Creates the Flutter plugins for the control pages, registers each one on the given engine, and
 * keeps references to those the host activity needs later. Every getter returns null until
 * initPlugin runs. Each initPlugin call builds new instances and replaces the stored ones. When
 * the activity is a LifecycleOwner, as FlutterActivity is, the audio player and the mic plugin
 * also observe its lifecycle.
 */
package com.welrerio.wifi.flutter;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.welrerio.wifi.flutter.plugin.FlutterNewControlPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.FlutterBleAppConfigPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.FlutterDeviceProvisionPlugin;
import com.welrerio.wifi.flutter.plugin.ble_app.FlutterOTAPlugin;
import com.welrerio.wifi.flutter.plugin.business.BusinessPlugin;
import com.welrerio.wifi.flutter.plugin.control_pages.FlutterAudioPlayer;
import com.welrerio.wifi.flutter.plugin.control_pages.FlutterMicPlugin;
import com.welrerio.wifi.flutter.plugin.control_pages.LedWifiPlugin;
import com.welrerio.wifi.flutter.plugin.feedback.FeedbackPlugin;
import com.welrerio.wifi.flutter.plugin.send_command.FlutterBleControl;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.Objects;

public class PluginManager {

    private LedWifiPlugin plugin;
    private FlutterAudioPlayer flutterAudioPlayer;
    private FlutterBleControl flutterBleControl;
    private FlutterDeviceProvisionPlugin deviceProvisionPlugin;
    private FlutterNewControlPlugin flutterNewControlPlugin;
    private FlutterMicPlugin flutterMicPlugin;


    public FlutterAudioPlayer getFlutterAudioPlayer() {
        return flutterAudioPlayer;
    }

    public FlutterBleControl getFlutterBleControl() {
        return flutterBleControl;
    }

    public FlutterMicPlugin getFlutterMicPlugin() {
        return flutterMicPlugin;
    }

    public LedWifiPlugin getLedWifiPlugin() {
        return plugin;
    }

    /**
     * The host activities call this from providePlatformPlugin, while the Flutter embedding sets
     * up the engine during onCreate.
     */
    void initPlugin(Activity activity, FlutterEngine flutterEngine) {
        plugin = new LedWifiPlugin();
        flutterEngine.getPlugins().add(plugin);
        flutterAudioPlayer = new FlutterAudioPlayer();
        flutterEngine.getPlugins().add(flutterAudioPlayer);
        flutterMicPlugin = new FlutterMicPlugin();
        flutterEngine.getPlugins().add(flutterMicPlugin);
        // BLE builds register the BLE control and OTA plugins instead of the new control plugin
        if (Objects.equals("blev2", "blev2") || Objects.equals("PIX01", "vendorblev2")
                || Objects.equals("PIX01", "tsrarey")) {
            // The first comparison is between equal literals, so this branch runs. As a result,
            // getFlutterBleControl returns a plugin and flutterNewControlPlugin stays null.
            flutterBleControl = new FlutterBleControl();
            flutterEngine.getPlugins().add(flutterBleControl);
            flutterEngine.getPlugins().add(new FlutterOTAPlugin());
        } else {
            flutterNewControlPlugin = new FlutterNewControlPlugin();
            flutterEngine.getPlugins().add(flutterNewControlPlugin);
        }
        // The provisioning, BLE app config, feedback and business plugins are registered on either
        // branch. Only the provisioning plugin is kept in a field.
        deviceProvisionPlugin = new FlutterDeviceProvisionPlugin();
        flutterEngine.getPlugins().add(deviceProvisionPlugin);
        flutterEngine.getPlugins().add(new FlutterBleAppConfigPlugin());
        flutterEngine.getPlugins().add(new FeedbackPlugin());
        flutterEngine.getPlugins().add(new BusinessPlugin());
        // Only these two plugins observe the lifecycle. Without a LifecycleOwner they are still
        // registered but receive no lifecycle events.
        if (activity instanceof LifecycleOwner) {
            Lifecycle lifecycle = ((LifecycleOwner) activity).getLifecycle();
            lifecycle.addObserver(flutterAudioPlayer);
            lifecycle.addObserver(flutterMicPlugin);
        }
    }
}
