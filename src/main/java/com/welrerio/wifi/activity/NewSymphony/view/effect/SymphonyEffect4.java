package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 4: a gradient from the foreground to the background colour moves along.
 */
public class SymphonyEffect4 extends EffectBase {
    public SymphonyEffect4(int foregroundColor, int backgroundColor) {
        super(GRADIENT, foregroundColor, backgroundColor);
    }
}
