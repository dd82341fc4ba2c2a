package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 24: a rainbow gradient moves along.
 */
public class SymphonyEffect24 extends EffectBase {
    public SymphonyEffect24() {
        super(GRADIENT | SPREAD);
    }
}
