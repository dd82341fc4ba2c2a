/*
 * Lets code in this package set an activity's protected presenter field.
 */
package com.welrerio.wifi.activity;

public final class PresenterBinder<T extends BasePresenter> {
    public static <T extends BasePresenter> void setPresenter(BaseActivity<T> activity, T presenter) {
        activity.presenter = presenter;
    }
}
