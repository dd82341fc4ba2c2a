package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 27: every other pixel of a rainbow lit, swapping.
 */
public class SymphonyEffect27 extends EffectBase {
    public SymphonyEffect27() {
        super(ALTERNATE | SPREAD);
    }
}
