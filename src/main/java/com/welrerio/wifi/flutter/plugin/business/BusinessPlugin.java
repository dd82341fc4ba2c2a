/*
 * Flutter plugin that answers the Dart side's request for the signed-in user's details, read from
 * AppSettings. Attaching to the engine registers this object as the BusinessApi handler on the
 * engine's messenger. Detaching clears that handler through the stored binding and then drops the
 * binding. It also tracks the current activity binding, setting it on attach and clearing it on
 * detach.
 */
package com.welrerio.wifi.flutter.plugin.business;

import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.flutter.plugin.business.generate.BusinessApiSetup;
import com.welrerio.wifi.flutter.plugin.business.generate.BusinessMessages;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

public class BusinessPlugin implements FlutterPlugin, BusinessMessages.BusinessApi, ActivityAware {
    private ActivityPluginBinding activityBinding;
    FlutterPlugin.FlutterPluginBinding mBinding;

    @Override
    public BusinessMessages.BusinessUserInfo getUserInfo() {
        // The user id and client id fall back to empty strings when they are not set.
        String userId = AppSettings.getInstance().getString("AccountUserID", "");
        String token = AppSettings.getInstance().getToken();
        String clientId = AppSettings.getInstance().getString("CLIENT_ID", "");
        BusinessMessages.BusinessUserInfo userInfo = new BusinessMessages.BusinessUserInfo();
        userInfo.setUserId(userId);
        userInfo.setCliendId(clientId);
        userInfo.setToken(token);
        userInfo.setAppName("Magic Home");
        userInfo.setAppKey("YOUR_APP_KEY");
        return userInfo;
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activityBinding = binding;
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        this.mBinding = flutterPluginBinding;
        BusinessApiSetup.setUp(flutterPluginBinding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activityBinding = null;
    }

    /**
     * A configuration-change detach leaves activityBinding as it is.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Uses the binding stored on attach. Passing null removes the getUserInfo handler, so no
        // call reaches this instance after detach.
        BusinessApiSetup.setUp(this.mBinding.getBinaryMessenger(), null);
        this.mBinding = null;
    }

    /**
     * A reattach after a configuration change does not replace activityBinding.
     */
    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    }
}
