package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 33: a rainbow fades in and out, as effect 22.
 */
public class SymphonyEffect33 extends EffectBase {
    public SymphonyEffect33() {
        super(FADE | SPREAD);
    }
}
