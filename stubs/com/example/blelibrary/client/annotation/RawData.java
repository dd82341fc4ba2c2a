// Stands in for the unserved BLE library com.example.blelibrary: a body sent as raw bytes.
package com.example.blelibrary.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The byte[] parameter is the frame's body as it is, marked raw in the frame header.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RawData {
}
