package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 29: two lights in the rainbow's colours meet in the middle.
 */
public class SymphonyEffect29 extends EffectBase {
    public SymphonyEffect29() {
        super(MEET | SPREAD);
    }
}
