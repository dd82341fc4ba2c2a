// Stands in for the unserved BLE library com.example.blelibrary: marks a request interface.
package com.example.blelibrary.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an interface whose methods BleInterfaceProxy turns into requests on a BleClient.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BleService {
}
