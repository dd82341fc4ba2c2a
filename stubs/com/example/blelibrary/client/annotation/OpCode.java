// Stands in for the unserved BLE library com.example.blelibrary: the request's op code.
package com.example.blelibrary.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The int parameter is the op code, the first byte of the frame (0 to 255).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface OpCode {
}
