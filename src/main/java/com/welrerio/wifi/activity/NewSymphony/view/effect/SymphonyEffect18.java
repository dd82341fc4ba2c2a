package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 18: the foreground colour blinks.
 */
public class SymphonyEffect18 extends EffectBase {
    public SymphonyEffect18(int foregroundColor) {
        super(BLINK, foregroundColor);
    }
}
