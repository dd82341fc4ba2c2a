package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 21: a rainbow fills the strip.
 */
public class SymphonyEffect21 extends EffectBase {
    public SymphonyEffect21() {
        super(FILL | SPREAD);
    }
}
