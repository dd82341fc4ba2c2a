// Stands in for the unserved BLE library com.example.blelibrary: how long to wait for the reply.
package com.example.blelibrary.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The int parameter is the time to wait for the reply, in milliseconds (the app passes 5000 and
 * 10 * 1000). Without it a request waits 5000 ms.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Timeout {
}
