package com.welrerio.wifi.flutter.bean;

/**
 * The route parameters of a Flutter picker page, sent as JSON after "?params=". A plain instance
 * opens the picker empty; the subclasses carry what the picker starts from.
 */
public class PickerParams {
}
