package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 22: a rainbow fades in and out.
 */
public class SymphonyEffect22 extends EffectBase {
    public SymphonyEffect22() {
        super(FADE | SPREAD);
    }
}
