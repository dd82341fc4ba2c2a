package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 28: a light in the rainbow's colours runs to the end and back.
 */
public class SymphonyEffect28 extends EffectBase {
    public SymphonyEffect28() {
        super(SCAN | SPREAD);
    }
}
