package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 23: a rainbow blinks.
 */
public class SymphonyEffect23 extends EffectBase {
    public SymphonyEffect23() {
        super(BLINK | SPREAD);
    }
}
