package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 9: a turning hue fades in and out.
 */
public class SymphonyEffect9 extends EffectBase {
    public SymphonyEffect9() {
        super(FADE);
    }
}
