package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 10: a turning hue blinks.
 */
public class SymphonyEffect10 extends EffectBase {
    public SymphonyEffect10() {
        super(BLINK);
    }
}
