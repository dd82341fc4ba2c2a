package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 13: every other pixel lit in a turning hue, swapping.
 */
public class SymphonyEffect13 extends EffectBase {
    public SymphonyEffect13() {
        super(ALTERNATE);
    }
}
