// Stands in for the unserved BLE library com.example.blelibrary: a request that waits for a reply.
package com.example.blelibrary.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The method returns Observable&lt;Response&lt;T&gt;&gt;: the request goes out when it is subscribed to,
 * and the module's reply, read as a Response of T, is its one item.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WithResponse {
}
