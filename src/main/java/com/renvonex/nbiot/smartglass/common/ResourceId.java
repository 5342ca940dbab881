/*
 * Method annotation kept at run time, carrying one string value that is empty when not given.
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
public @interface ResourceId {
    String value() default "";
}
