package com.welrerio.wifi.flutter.bean;

/**
 * The route parameters of the Wi-Fi control page: what it controls, its look, and the background
 * picture the user chose (a file path, "" for none) with its alpha 0..255.
 */
public class WifiControlParam {
    private ControlInfo controlInfo;
    private AppTheme theme;
    private String backgroundPath;
    private int backgroundAlpha;

    public WifiControlParam(ControlInfo controlInfo, AppTheme theme, String backgroundPath, int backgroundAlpha) {
        this.controlInfo = controlInfo;
        this.theme = theme;
        this.backgroundPath = backgroundPath;
        this.backgroundAlpha = backgroundAlpha;
    }
}
