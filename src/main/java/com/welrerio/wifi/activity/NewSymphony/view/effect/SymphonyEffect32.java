package com.welrerio.wifi.activity.NewSymphony.view.effect;

/**
 * Symphony effect 32: the strip fades between the foreground and the background colour.
 */
public class SymphonyEffect32 extends EffectBase {
    public SymphonyEffect32(int foregroundColor, int backgroundColor) {
        super(FADE, foregroundColor, backgroundColor);
    }
}
