package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 15: two lights of a turning hue meet in the middle.
 */
public class SymphonyEffect15 extends EffectBase {
    public SymphonyEffect15() {
        super(MEET);
    }
}
