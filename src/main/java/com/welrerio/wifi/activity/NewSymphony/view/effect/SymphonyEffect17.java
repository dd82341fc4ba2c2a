package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 17: the foreground colour fades in and out.
 */
public class SymphonyEffect17 extends EffectBase {
    public SymphonyEffect17(int foregroundColor) {
        super(FADE, foregroundColor);
    }
}
