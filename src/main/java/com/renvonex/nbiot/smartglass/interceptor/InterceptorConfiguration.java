/*
 * Registers RequestLimitInterceptor with Spring MVC for a fixed set of paths; requests to any
 * other path skip it.
 */
package com.renvonex.nbiot.smartglass.interceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * 注册拦截器；只拦截控制器接口的路径（拦截器将handler转换为HandlerMethod）
 */
@Configuration
public class InterceptorConfiguration implements WebMvcConfigurer {

    @Autowired
    private RequestLimitInterceptor requestLimitInterceptor;

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        registry.addInterceptor(requestLimitInterceptor).addPathPatterns("/app/**", "/sample/**", "/nbiot", "/protocol/**");
    }
}
