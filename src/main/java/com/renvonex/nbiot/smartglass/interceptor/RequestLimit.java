/*
 * Marks a handler method for per-client, per-URI rate limiting; RequestLimitInterceptor reads
 * these values at runtime through reflection, which requires RUNTIME retention.
 */
package com.renvonex.nbiot.smartglass.interceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.Order;

/**
 * 自定义注解(限制请求次数)
 * <p>
 * 使用方式:
 * <p>
 * 请在要限制请求次数的接口上添加@RequestLimit注解，并设置相应的限制策略。
 * <p>
 * 默认限制策略:单时间段内(60s)请求超过20次则认为是非法请求。
 */

@Order(Integer.MIN_VALUE)
@Documented
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RequestLimit {
    /**
     * A request is rejected when counting it would push the total above this value.
     */
    int countLimit() default 20; //默认访问20次

    /**
     * Window length in milliseconds, counted from the first request of the window.
     */
    long duration() default 60000L;//默认时间间隔1分钟
}
