package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 25: every other pixel in the foreground colour, the rest in the background colour, swapping.
 */
public class SymphonyEffect25 extends EffectBase {
    public SymphonyEffect25(int foregroundColor, int backgroundColor) {
        super(ALTERNATE, foregroundColor, backgroundColor);
    }
}
