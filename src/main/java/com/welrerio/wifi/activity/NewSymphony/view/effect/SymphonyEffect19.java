package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 19: a light of the foreground colour runs to the end and back.
 */
public class SymphonyEffect19 extends EffectBase {
    public SymphonyEffect19(int foregroundColor) {
        super(SCAN, foregroundColor);
    }
}
