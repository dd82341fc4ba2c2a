// Stand-in for Flutter's embedding (not served): an activity that hosts one engine. It takes the
// engine its subclass provides or makes its own, starts an engine that runs no Dart yet at "main" on
// the activity's initial route, lets the subclass configure it, attaches itself, and shows the
// splash screen in place of the Dart UI, which does not run here.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformPlugin;

/**
 * Order in onCreate matters: the route is set and the entry point started only for an engine not
 * already running Dart, and configureFlutterEngine runs before attachToActivity, so plugins added
 * there still get onAttachedToActivity. An engine the subclass supplies is detached on destroy but
 * left alive, while one this activity built is also destroyed. Activity and permission results
 * reach the activity first, then the engine's plugin listeners. The lifecycle hears create, start
 * and resume after super runs, and pause, stop and destroy before it.
 */
public class FlutterActivity extends Activity implements LifecycleOwner {
    private static final String EXTRA_ROUTE = "route";
    private static final String EXTRA_BACKGROUND_MODE = "background_mode";

    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;
    private boolean ownsEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ("transparent".equals(getIntent().getStringExtra(EXTRA_BACKGROUND_MODE))) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine(this);
            ownsEngine = true;
        }
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            flutterEngine.setInitialRoute(getInitialRoute());
            flutterEngine.getDartExecutor().executeDartEntrypoint(new DartExecutor.DartEntrypoint(
                    FlutterInjector.instance().flutterLoader().findAppBundlePath(), "main"));
        }
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
        providePlatformPlugin(this, flutterEngine);
        FrameLayout content = new FrameLayout(this);
        SplashScreen splashScreen = provideSplashScreen();
        if (splashScreen != null) {
            content.addView(splashScreen.createSplashView(this, savedInstanceState));
        }
        setContentView(content);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        flutterEngine.detachFromActivity();
        if (ownsEngine) {
            flutterEngine.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    public Activity getActivity() {
        return this;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The page the Dart side opens first: the intent's route, else "/". */
    public String getInitialRoute() {
        String route = getIntent().getStringExtra(EXTRA_ROUTE);
        return route == null ? "/" : route;
    }

    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public PlatformPlugin providePlatformPlugin(Activity activity, FlutterEngine flutterEngine) {
        return new PlatformPlugin(activity);
    }

    public SplashScreen provideSplashScreen() {
        return null;
    }

    /** Builds the intent that opens a FlutterActivity with a new engine on a given route. */
    public static class NewEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private String initialRoute = "/";

        public NewEngineIntentBuilder(Class<? extends FlutterActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public NewEngineIntentBuilder initialRoute(String initialRoute) {
            this.initialRoute = initialRoute;
            return this;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                    .putExtra(EXTRA_ROUTE, initialRoute)
                    .putExtra(EXTRA_BACKGROUND_MODE, "opaque");
        }
    }
}
