package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 2: the foreground colour fills the strip over the background colour.
 */
public class SymphonyEffect2 extends EffectBase {
    public SymphonyEffect2(int foregroundColor, int backgroundColor) {
        super(FILL, foregroundColor, backgroundColor);
    }
}
