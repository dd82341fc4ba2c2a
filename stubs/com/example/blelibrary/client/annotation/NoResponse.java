// Stands in for the unserved BLE library com.example.blelibrary: a request sent without a reply.
package com.example.blelibrary.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The method returns void: the request is written at once and no reply is waited for.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NoResponse {
}
