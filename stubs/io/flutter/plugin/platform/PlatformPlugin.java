// Stand-in for Flutter's embedding (not served): the platform services a Flutter screen offers its
// activity. There is no Dart side here to ask for them, so it only keeps the activity.
package io.flutter.plugin.platform;

import android.app.Activity;

public class PlatformPlugin {
    private final Activity activity;

    public PlatformPlugin(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
