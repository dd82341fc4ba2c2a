package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 5: the foreground colour fills the strip.
 */
public class SymphonyEffect5 extends EffectBase {
    public SymphonyEffect5(int foregroundColor) {
        super(FILL, foregroundColor);
    }
}
