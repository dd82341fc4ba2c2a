package com.welrerio.wifi.Common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.welrerio.wifi.WebService.NewHttp.RequestErrorCallback;
import com.welrerio.wifi.WebService.NewHttp.RequestErrorException;
import com.welrerio.wifi.devicehttp.ServerApi;

import io.flutter.embedding.engine.FlutterEngineGroup;

import java.io.File;

/**
 * The Application. Context, settings and the main handler work from onCreate on; initialize()
 * sets up the rest once, when the first screen or the widget needs it.
 */
public class App extends Application {
    private static App instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String packageName;
    /**
     * Which control tab plays music (1 bulb, 2 RGB) and which feeds the microphone.
     */
    public int musicDeviceType;
    public int micSourceType;
    /**
     * Makes the engines of the Flutter screens; set by initialize().
     */
    public FlutterEngineGroup engineFactory;
    private boolean initialized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        packageName = getPackageName();
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Handler getHandler() {
        return mainHandler;
    }

    public static String getResString(int resId) {
        return instance.getString(resId);
    }

    /**
     * Runs once; later calls return at once.
     */
    public synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        engineFactory = new FlutterEngineGroup(this);
    }

    /**
     * For entry points that may run before any screen, such as the home-screen widget.
     */
    public void ensureInitialized() {
        initialize();
    }

    public String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : info.versionName;
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return info == null ? 0 : info.versionCode;
    }

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Where scene and background pictures are kept.
     */
    public File getImageDir() {
        return getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    public float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Drops the cached files of the signed-out account.
     */
    public void clearCache() {
        deleteContents(getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }

    /**
     * Signs in through the server with this installation's client id. On success the account and
     * its token are kept in AppSettings, with the account name and password that a later start
     * signs in again with.
     */
    public void login(String account, String password, LoginListener listener) {
        ServerApi.login(account, password, AppSettings.getInstance().getLocalUserId())
                .subscribe(response -> {
                    AppSettings settings = AppSettings.getInstance();
                    settings.setLoginResponse(response);
                    if (!TextUtils.isEmpty(response.token)) {
                        settings.setToken(response.token);
                    }
                    settings.putString("AccountUserID", account);
                    settings.putString("AccountUserPwd", password);
                    listener.onSuccess();
                }, new RequestErrorCallback() {
                    @Override
                    public void onRequestError(RequestErrorException e) {
                        listener.onFailure(e);
                    }
                });
    }

    public interface LoginListener {
        void onFailure(RequestErrorException e);

        void onSuccess();
    }
}
