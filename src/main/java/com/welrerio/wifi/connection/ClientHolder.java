/*
 * Declares an empty class with no fields or methods.
 */
package com.welrerio.wifi.connection;

public class ClientHolder {
}
