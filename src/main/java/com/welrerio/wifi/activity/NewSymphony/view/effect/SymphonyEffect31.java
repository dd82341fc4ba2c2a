package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 31: a comet of the foreground colour over the background colour.
 */
public class SymphonyEffect31 extends EffectBase {
    public SymphonyEffect31(int foregroundColor, int backgroundColor) {
        super(COMET, foregroundColor, backgroundColor);
    }
}
