package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 7: a running light of a turning hue.
 */
public class SymphonyEffect7 extends EffectBase {
    public SymphonyEffect7() {
        super(RUN);
    }
}
