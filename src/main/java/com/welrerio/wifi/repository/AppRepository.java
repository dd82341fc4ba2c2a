package com.welrerio.wifi.repository;

/**
 * The app-wide data source that AppModule hands to the application graph. Nothing in the app
 * asks it for data yet, so it has no members.
 */
public class AppRepository {
}
