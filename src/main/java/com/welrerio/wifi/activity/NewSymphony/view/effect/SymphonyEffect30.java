package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 30: blocks of a rainbow move along.
 */
public class SymphonyEffect30 extends EffectBase {
    public SymphonyEffect30() {
        super(BLOCKS | SPREAD);
    }
}
