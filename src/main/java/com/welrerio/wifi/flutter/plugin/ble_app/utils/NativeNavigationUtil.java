/*
 * Builds Android Intents that open native screens from argument maps sent by Flutter. Numeric
 * arguments are read through their string form, parsed as a double and truncated to int, so both 3
 * and 3.0 are accepted. Two builders choose the target Activity at runtime from a device-type code
 * through DeviceFactory. The others use a fixed class, a class looked up by name, or a view action
 * for a help page. None of the methods starts the Intent; each one only returns it.
 */
package com.welrerio.wifi.flutter.plugin.ble_app.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welrerio.wifi.ActivityAbout;
import com.welrerio.wifi.ActivityCMDTimerList;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.Device.DeviceFactory;
import com.welrerio.wifi.Device.symphony.SymphonyDeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * 保存业务页面入口的工具类
 */
public class NativeNavigationUtil {

    /**
     * The args map is not read, because this page takes no extras.
     */
    public static Intent createAppAboutPageIntent(Context context, Map<String, Object> args) {
        Intent intent = new Intent(context, ActivityAbout.class);
        return intent;
    }

    public static Intent createBleAppHelpPageIntent(Context context, Map<String, Object> args) {
        // A view intent for a web address, so any app that handles the link opens it; context and
        // args are not used.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example:4489/blueTooth/device/help"));
        return intent;
    }

    public static Intent createBleAutoConnectTipFlutterActivityIntent(Context context, Map<String, Object> args) {
        Intent intent = null;
        try {
            // The activity is resolved from its fully qualified name at runtime. The "id" and
            // "type" entries must be present in args, because toString is called on them.
            intent = new Intent(context, Class.forName("com.welrerio.wifi.flutter.BleAutoConnectTipFlutterActivity"));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        intent.putExtra("id", (args.get("id").toString()));
        intent.putExtra("type", (args.get("type").toString()));
        return intent;
    }

    //打开蓝牙定时列表
    public static Intent createBleTimerPageIntent(Context context, Map<String, Object> args) {
        Intent intent = new Intent(context, ActivityCMDTimerList.class);
        // The unchecked cast requires deviceMacList to already be an ArrayList; the element type
        // is not checked here.
        ArrayList<String> macList = (ArrayList<String>) args.get("deviceMacList");
        // Example: wiringType arriving as 2.0 parses to 2.0 and casts to 2, while 2.7 would be
        // truncated to 2.
        int wiringType = (int) Double.parseDouble(args.get("wiringType").toString());
        int deviceType = (int) Double.parseDouble(args.get("deviceType").toString());
        String deviceName = (args.get("deviceTitle").toString());

        intent.putExtra("DEVICE_TITLE", deviceName);
        intent.putExtra("DEVICE_TYPE", deviceType);
        intent.putStringArrayListExtra("GROUP_DEVICE_MAC", macList);
        intent.putExtra("WIRING_TYPE", wiringType);
        return intent;
    }

    /**
     * 打开安卓原生控制页面
     * @param flutterAppArgs "DEVICE_TITLE", "DEVICE_TYPE", "WIRING_TYPE", "GROUP_DEVICE_MAC"
     */
    public static Intent createControlPage(Context act, Map<String, Object> flutterAppArgs) {
        int deviceType = (int) Double.parseDouble(flutterAppArgs.get("DEVICE_TYPE").toString());
        Intent intent = new Intent();
        intent.putExtra("DEVICE_TITLE", (String) flutterAppArgs.get("DEVICE_TITLE"));
        intent.putExtra("DEVICE_TYPE", deviceType);
        // WIRING_TYPE is optional and is left out of the intent when absent, whereas DEVICE_TYPE
        // and GROUP_DEVICE_MAC are read unconditionally.
        if (flutterAppArgs.get("WIRING_TYPE") != null) {
            intent.putExtra("WIRING_TYPE", (int) Double.parseDouble(flutterAppArgs.get("WIRING_TYPE").toString()));
        }
        // The MAC collection is copied into a new ArrayList, so any Collection sent from Flutter
        // is accepted.
        intent.putExtra("GROUP_DEVICE_MAC", new ArrayList<>((Collection<String>) flutterAppArgs.get("GROUP_DEVICE_MAC")));
        // The device object is built only to ask which Activity controls this device type.
        BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(deviceType, null);
        intent.setClass(act, baseDeviceInfo.getControlActivityClass());
        return intent;
    }

    /**
     * 新智能灯带 音乐律动 等选项
     *
     * @param flutterAppArgs mac DEVICE_TYPE
     */
    public static Intent createSymphonySettingPage(Context act, Map<String, Object> flutterAppArgs) {

        Intent i = null;
        int deviceType = (int) Double.parseDouble(flutterAppArgs.get("DEVICE_TYPE").toString());
        String mac = flutterAppArgs.get("mac").toString();

        BaseDeviceInfo baseDeviceInfo = DeviceFactory.createDevice(deviceType, null);
        // Only device types that DeviceFactory maps to SymphonyDeviceInfo get an intent. For any
        // other type this method returns null, so callers must check the result.
        if (baseDeviceInfo instanceof SymphonyDeviceInfo) {
            i = new Intent(act, ((SymphonyDeviceInfo) baseDeviceInfo).getSettingActivity());
            i.putExtra("mac", mac);
        }
        return i;
    }
}
