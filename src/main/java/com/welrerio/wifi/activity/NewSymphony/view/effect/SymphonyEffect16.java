package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 16: blocks of a turning hue move along.
 */
public class SymphonyEffect16 extends EffectBase {
    public SymphonyEffect16() {
        super(BLOCKS);
    }
}
