package com.welrerio.wifi.flutter.bean;

/**
 * A tab of the home screen that shows a Flutter promotion page.
 */
public class AdTabItem {
}
