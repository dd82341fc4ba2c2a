package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 14: a light of a turning hue runs to the end and back.
 */
public class SymphonyEffect14 extends EffectBase {
    public SymphonyEffect14() {
        super(SCAN);
    }
}
