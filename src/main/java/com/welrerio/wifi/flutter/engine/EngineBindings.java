package com.welrerio.wifi.flutter.engine;

import android.content.Context;

import com.welrerio.wifi.Common.App;

import g.a.a;

import io.flutter.embedding.engine.b_2;
import io.flutter.embedding.engine.g.d_2;

public class EngineBindings {
    private EngineBindingsDelegate delegate;
    public b_2 engine;
    private boolean isDebug = true;

    public EngineBindings(Context context) {
        this(context, null, null);
    }

    public EngineBindings(Context context, EngineBindingsDelegate delegate, String entrypoint) {
        App app = (App) context.getApplicationContext();

        // A null entrypoint falls back to "main".
        String entry = entrypoint == null ? "main" : entrypoint;
        // The initial route comes only from a delegate; without one, null is passed on.
        String initHandler = delegate == null ? null : delegate.getInitRoute();

        final d_2.c_2 config = new d_2.c_2(
                a.e().c().g(),
                entry
        );
        engine = app.engineFactory.a(app, config, initHandler);
    }

    public void attach() {

    }

    public void detach() {
        engine.f();
    }
}
