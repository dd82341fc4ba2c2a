// Stands in for the unserved BLE library com.example.blelibrary: a body sent as JSON.
package com.example.blelibrary.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The parameter is written with Gson as the frame's JSON body: a String "" goes out as "\"\"", an
 * object as its fields, e.g. {"netType":0}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Payload {
}
