package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 6: a comet of the foreground colour.
 */
public class SymphonyEffect6 extends EffectBase {
    public SymphonyEffect6(int foregroundColor) {
        super(COMET, foregroundColor);
    }
}
