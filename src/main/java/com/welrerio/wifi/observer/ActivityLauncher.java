/*
 * Chooses which main screen to open for a device model and starts it from the given context.
 * createIntent resolves the class by name, so a class missing from the build falls back to
 * ActivityMain through the catch.
 */
package com.welrerio.wifi.observer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.welrerio.wifi.ActivityMain;

import java.util.Objects;

public class ActivityLauncher {
    public static Intent createIntent(Context context, String model) {
        Class<?> clazz;
        try {
            if (Objects.equals(model, "lallumer")) {
                clazz = Class.forName("com.welrerio.wifi.LallumerActivityMain");
            } else if (Objects.equals("blev2", "blev2") || // always true in this build
                    Objects.equals(model, "zenggeblev2") ||
                    Objects.equals(model, "tsrarey")) {
                // Every model other than lallumer ends here, including the empty one from
                // startMainActivity.
                clazz = Class.forName("com.welrerio.wifi.flutter.WelrerioBleFlutterActivity");
            } else {
                clazz = ActivityMain.class;
            }
        } catch (Exception e) {
            e.printStackTrace();
            clazz = ActivityMain.class;
        }
        return new Intent(context, clazz);
    }

    public static void startMainActivity(Context context) {
        launchActivity(context, "");
    }

    public static void launchActivity(Context context, String model) {
        Log.i("ActivityLauncher", "startActivity: " + model);
        context.startActivity(ActivityLauncher.createIntent(context, model));
    }
}
