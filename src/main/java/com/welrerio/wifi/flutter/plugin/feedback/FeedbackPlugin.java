/*
 * A Flutter plugin that registers itself as the feedback API handler while attached to the engine
 * and unregisters on detach. getUserInfo reads the stored account id, token and client id. When no
 * client id is stored, it builds one using the application context from the engine binding, so it
 * needs onAttachedToEngine to have run first. getFeedbackInfo gathers login details, the current
 * SSID and one JSON string per available device from the connection manager. The activity binding
 * is kept from attach until onDetachedFromActivity.
 */
package com.welrerio.wifi.flutter.plugin.feedback;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.ConnectionManager;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.Device.BaseDeviceInfo;
import com.welrerio.wifi.flutter.plugin.feedback.generate.FeedbackApiSetup;
import com.welrerio.wifi.flutter.plugin.feedback.generate.FeedbackMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FeedbackPlugin implements FlutterPlugin, FeedbackMessages.FeedbackApi, ActivityAware {

    /**
     * Set in onAttachedToEngine and cleared on engine detach. getUserInfo dereferences it when it
     * generates a client id.
     */
    FlutterPlugin.FlutterPluginBinding mBinding;
    private ActivityPluginBinding activityBinding;

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        mBinding = flutterPluginBinding;
        FeedbackApiSetup.setup(mBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The messenger is read from mBinding before the field is cleared, so this order is
        // required. Passing null unregisters the handlers.
        FeedbackApiSetup.setup(mBinding.getBinaryMessenger(), null);
        mBinding = null;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
    }

    /**
     * Config-change detach and reattach leave activityBinding as it is, so it keeps the earlier
     * binding until onDetachedFromActivity.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

    }

    @Override
    public void onDetachedFromActivity() {
        activityBinding = null;
    }

    @Override
    public FeedbackMessages.FeedbackUserInfo getUserInfo() {
        // Missing keys fall back to an empty string, so the user id and client id are never null
        // here.
        String rst = AppSettings.getInstance().getString("AccountUserID", "");
        String tk = AppSettings.getInstance().getToken();
        String clientId = AppSettings.getInstance().getString("CLIENT_ID", "");
        // Generate and persist a client id when none is stored
        if (TextUtils.isEmpty(clientId) && Objects.equals("blev2", "blev2")) {
            String serialNumber = Build.SERIAL;
            // The id is the Android ID, read through the application context, followed by the
            // build serial, and it is stored so later calls reuse it.
            clientId = Settings.System.getString(mBinding.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID) + serialNumber;
            // Persisting the value means later calls find a non-empty CLIENT_ID and skip
            // generation.
            AppSettings.getInstance().putString("CLIENT_ID", clientId);
        }

        FeedbackMessages.FeedbackUserInfo userInfo = new FeedbackMessages.FeedbackUserInfo();
        userInfo.setUserId(rst);
        userInfo.setCliendId(clientId);
        userInfo.setToken(tk);
        userInfo.setAppName("Magic Home");
        userInfo.setAppKey("YOUR_APP_KEY");
        return userInfo;
    }

    @Override
    public FeedbackMessages.FeedbackInfo getFeedbackInfo() {
        FeedbackMessages.FeedbackInfo feedbackInfo = new FeedbackMessages.FeedbackInfo();
        // getLoginResponse is dereferenced directly, so a null login response throws
        // NullPointerException here.
        feedbackInfo.setUid(AppSettings.getInstance().getLoginResponse().userUniID);
        feedbackInfo.setEmailAccount(AppSettings.getInstance().getLoginResponse().userEmail);
        String ssid = AppSettings.getInstance().getCurrentSSID();
        feedbackInfo.setCurrentSSID(ssid);
        // Log content is always sent empty.
        feedbackInfo.setLogContent("");
        //扩展属性
        Map<String, String> extra = new HashMap<>();
        feedbackInfo.setAttributes(extra);


        // Each available device becomes one JSON string in allDevice, in list order. An empty list
        // gives an empty allDevice.
        ArrayList<BaseDeviceInfo> list = ConnectionManager.getCurrent().getAllAvailableDevice();
        ArrayList<String> allDevice = new ArrayList<>();
        for (int ii = 0; ii < list.size(); ii++) {
            BaseDeviceInfo bb = list.get(ii);

            Map<String, Object> deviceContent = new HashMap<>();
            deviceContent.put("deviceId", bb.getProductInfo().getId());
            deviceContent.put("moduleId", bb.getModuleInfo().moduleId);
            deviceContent.put("macAddress", bb.getMacAddress());
            deviceContent.put("name", bb.getName());
            // local is true for either local BLE or local Wi-Fi, and remote only for remote-only.
            // Any other status sets both to false.
            deviceContent.put("local", bb.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnlineLocal_BLE || bb.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineLocal_Wifi);
            deviceContent.put("remote", bb.getConnectionStatus() == BaseDeviceInfo.ConnectionStatus.OnLineRemoteOnly);
            deviceContent.put("entityType", "TCP_WF");
            deviceContent.put("productId", bb.getProductInfo().getProductId());
            deviceContent.put("version", bb.getProductInfo().getVersion());
            deviceContent.put("firmwareVer", bb.getProductInfo().getFirmwareVersion());

            Map<String, Object> property = new HashMap<>();
            // The empty property map is serialized to the text {} and stored as a string, so the
            // outer JSON holds "property":"{}" rather than a nested object.
            deviceContent.put("property", new Gson().toJson(property));

            // The whole device map is serialized to a single JSON string, and that string, not a
            // map, is added to allDevice.
            String deviceContentJson = new Gson().toJson(deviceContent);
            allDevice.add(deviceContentJson);
        }
        feedbackInfo.setAllDevice(allDevice);

        return feedbackInfo;
    }
}
