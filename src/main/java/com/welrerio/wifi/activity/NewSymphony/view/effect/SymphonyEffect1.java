package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 1: a running light, the foreground colour over the background colour.
 */
public class SymphonyEffect1 extends EffectBase {
    public SymphonyEffect1(int foregroundColor, int backgroundColor) {
        super(RUN, foregroundColor, backgroundColor);
    }
}
