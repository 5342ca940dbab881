/*
 * Marker annotation for methods, kept at run time so reflection can find it; it has no members.
 */
package com.renvonex.nbiot.smartglass.common;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface Encrypt {
}
