package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 20: a running light in the rainbow's colours.
 */
public class SymphonyEffect20 extends EffectBase {
    public SymphonyEffect20() {
        super(RUN | SPREAD);
    }
}
