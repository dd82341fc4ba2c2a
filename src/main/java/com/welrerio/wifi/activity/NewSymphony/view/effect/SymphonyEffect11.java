package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 11: a gradient of a turning hue moves along.
 */
public class SymphonyEffect11 extends EffectBase {
    public SymphonyEffect11() {
        super(GRADIENT);
    }
}
