package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 3: a running light of the foreground colour.
 */
public class SymphonyEffect3 extends EffectBase {
    public SymphonyEffect3(int foregroundColor) {
        super(RUN, foregroundColor);
    }
}
