package com.welrerio.wifi.flutter.bean;

/**
 * The look of a Flutter control page, sent as JSON in its route parameters. theme 0 is the app's
 * default look.
 */
public class AppTheme {
    private int theme;

    public AppTheme(int theme) {
        this.theme = theme;
    }
}
