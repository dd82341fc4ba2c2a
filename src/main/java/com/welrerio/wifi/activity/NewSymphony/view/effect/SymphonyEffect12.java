package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 12: a comet of a turning hue.
 */
public class SymphonyEffect12 extends EffectBase {
    public SymphonyEffect12() {
        super(COMET);
    }
}
