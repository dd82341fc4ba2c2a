package com.welrerio.wifi.flutter.engine;

/**
 * The screen an EngineBindings makes its engine for: it names the page the engine opens first.
 */
public interface EngineBindingsDelegate {

    /**
     * The initial route, "<module id>/<page>?params=<json>". It is read while the engine is made,
     * so it must be known before the screen's super.onCreate.
     */
    String getInitRoute();
}
