package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 26: a comet in the rainbow's colours.
 */
public class SymphonyEffect26 extends EffectBase {
    public SymphonyEffect26() {
        super(COMET | SPREAD);
    }
}
