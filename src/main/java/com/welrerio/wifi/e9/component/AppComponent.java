/*
 * Empty interface returned by DaggerAppComponent.Builder.build; it declares no methods.
 */
package com.welrerio.wifi.e9.component;

public interface AppComponent {

}
