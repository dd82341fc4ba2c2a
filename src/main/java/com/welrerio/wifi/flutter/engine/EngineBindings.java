/*
 * Starts a Flutter engine through the application's engine factory, running a Dart entrypoint from
 * the app bundle with an initial route taken from the delegate. detach destroys that engine, so
 * the engine field must not be used afterward.
 */
package com.welrerio.wifi.flutter.engine;

import android.content.Context;

import com.welrerio.wifi.Common.App;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class EngineBindings {
    private EngineBindingsDelegate delegate;
    public FlutterEngine engine;
    private boolean isDebug = true;

    public EngineBindings(Context context) {
        this(context, null, null);
    }

    public EngineBindings(Context context, EngineBindingsDelegate delegate, String entrypoint) {
        App app = (App) context.getApplicationContext();

        // A null entrypoint falls back to the Dart function main, and a null delegate leaves the
        // initial route null.
        String entry = entrypoint == null ? "main" : entrypoint;
        String initHandler = delegate == null ? null : delegate.getInitRoute();

        final DartExecutor.DartEntrypoint config = new DartExecutor.DartEntrypoint(
                FlutterInjector.instance().flutterLoader().findAppBundlePath(),
                entry
        );
        engine = app.engineFactory.createAndRunEngine(app, config, initHandler);
    }

    public void attach() {

    }

    public void detach() {
        engine.destroy();
    }
}
