package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 8: a turning hue fills the strip.
 */
public class SymphonyEffect8 extends EffectBase {
    public SymphonyEffect8() {
        super(FILL);
    }
}
