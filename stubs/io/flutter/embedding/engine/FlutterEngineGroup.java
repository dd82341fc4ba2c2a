// Stand-in for Flutter's embedding (not served): makes the engines of one app. As Flutter's group
// does, each engine runs the given entry point on its initial route and has the app's generated
// plugins (io.flutter.plugins.GeneratedPluginRegistrant, found by name) registered on it.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngineGroup {

    public FlutterEngineGroup(Context context) {
    }

    public FlutterEngine createAndRunEngine(Context context, DartExecutor.DartEntrypoint entrypoint, String initialRoute) {
        FlutterEngine engine = new FlutterEngine(context);
        engine.setInitialRoute(initialRoute);
        engine.getDartExecutor().executeDartEntrypoint(entrypoint);
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class).invoke(null, engine);
        } catch (ReflectiveOperationException e) {
            // An app without generated plugins has no registrant.
        }
        return engine;
    }
}
