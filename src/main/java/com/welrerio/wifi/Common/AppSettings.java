package com.welrerio.wifi.Common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.welrerio.wifi.COMM.mqtt.MQTTLoginInfo;
import com.welrerio.wifi.Model.WifiInfo;
import com.welrerio.wifi.WebService.Models.LoginResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's stored settings, kept in the SharedPreferences "AppSettings": the signed-in account,
 * its token, per-device flags, remembered Wi-Fi passwords and the screens' own keys.
 */
public class AppSettings {
    /**
     * When set, a stored account that is not signed in logs in again by itself.
     */
    public static boolean autoLoginEnabled = true;

    private static AppSettings instance;
    private final Gson gson = new Gson();

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return App.getContext().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return preferences().getString(key, defValue);
    }

    public void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences().getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        preferences().edit().putBoolean(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        return preferences().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences().edit().putInt(key, value).apply();
    }

    public void putByte(String key, byte value) {
        putInt(key, value);
    }

    public String getToken() {
        return getString("AccessToken", "");
    }

    public void setToken(String token) {
        putString("AccessToken", token);
    }

    /**
     * The signed-in account, or null when nobody is signed in.
     */
    public LoginResponse getLoginResponse() {
        String json = getString("LoginResponse", null);
        return json == null ? null : gson.fromJson(json, LoginResponse.class);
    }

    public void setLoginResponse(LoginResponse response) {
        if (response == null) {
            preferences().edit().remove("LoginResponse").apply();
        } else {
            putString("LoginResponse", gson.toJson(response));
        }
    }

    public boolean isRemoteLogin() {
        return getLoginResponse() != null;
    }

    /**
     * The account name the user signed in with, or "".
     */
    public String getUserPhone() {
        return getString("AccountUserID", "");
    }

    /**
     * True when an account name and password are stored, so the app can sign in again.
     */
    public boolean hasBoundAccount() {
        return !TextUtils.isEmpty(getString("AccountUserID", ""))
                && !TextUtils.isEmpty(getString("AccountUserPwd", ""));
    }

    /**
     * The signed-in account, or one with an empty user name while nobody is signed in.
     */
    public LoginResponse getUserInfo() {
        LoginResponse response = getLoginResponse();
        if (response == null) {
            response = new LoginResponse();
            response.userName = "";
        }
        return response;
    }

    public String getUserId() {
        LoginResponse response = getLoginResponse();
        return response == null ? "" : response.userUniID;
    }

    /**
     * This installation's own id, used where no account is signed in.
     */
    public String getLocalUserId() {
        return getString("CLIENT_ID", "");
    }

    public String getServerArea() {
        LoginResponse response = getLoginResponse();
        return response == null ? "" : response.serverCode;
    }

    /**
     * The phone's last network that was not a device's access point.
     */
    public String getCurrentSSID() {
        return getString("RecentSSID", "");
    }

    public void setRecentSSID(String ssid) {
        putString("RecentSSID", ssid);
    }

    public void setRecentIpAddress(String ipAddress) {
        putString("RecentIpAddress", ipAddress);
    }

    /**
     * The router network a device was last sent to.
     */
    public void setLastSsid(String ssid) {
        putString("LastSsid", ssid);
    }

    public long getLastDiscoverTime() {
        return preferences().getLong("LastDiscoverTime", 0);
    }

    public void setLastDiscoverTime(long time) {
        preferences().edit().putLong("LastDiscoverTime", time).apply();
    }

    public int getDiscoverCount() {
        return getInt("DiscoverCount", 0);
    }

    public void setDiscoverCount(int count) {
        putInt("DiscoverCount", count);
    }

    public String getPassword(String ssid, String defValue) {
        return getString(ssid + "RememberWifiPassword", defValue);
    }

    public void saveWifiPassword(String ssid, String password) {
        putString(ssid + "RememberWifiPassword", password);
    }

    public void saveWifiInfo(WifiInfo wifiInfo) {
        putString(wifiInfo.getSsid() + "WifiInfo", gson.toJson(wifiInfo));
    }

    public boolean isCctAble(String macAddress) {
        return getBoolean("SAVE_CCT_ABLE_33_" + macAddress, false);
    }

    public boolean isAssistEnabled(String macAddress) {
        return getBoolean("SAVE_ASSIST_" + macAddress, false);
    }

    public void setAssistEnabled(String macAddress, boolean enabled) {
        putBoolean("SAVE_ASSIST_" + macAddress, enabled);
    }

    public boolean isSymphonyEnabled(String macAddress) {
        return getBoolean("SAVE_SYMPHONY_" + macAddress, true);
    }

    public void saveMqttLoginInfo(String userUniId, MQTTLoginInfo info) {
        putString("MQTT_LOGIN_INFO_" + userUniId, gson.toJson(info));
    }

    /**
     * The broker login cached for this user, or null.
     */
    public MQTTLoginInfo loadMqttLoginInfo(String userUniId) {
        String json = getString("MQTT_LOGIN_INFO_" + userUniId, null);
        return json == null ? null : gson.fromJson(json, MQTTLoginInfo.class);
    }

    public String getFilePathByMd5(String md5) {
        return new File(App.getInstance().getImageDir(), md5 + ".png").getAbsolutePath();
    }

    /**
     * The picture stored under this name, as the file name.png, in the directory, or null when
     * there is none.
     */
    public Bitmap loadBitmap(String name, File directory) {
        File file = new File(directory, name + ".png");
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public void saveBitmap(String name, Bitmap bitmap, File directory) {
        directory.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(directory, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            AppLog.e("AppSettings", "saveBitmap " + name + ": " + e);
        }
    }
}
