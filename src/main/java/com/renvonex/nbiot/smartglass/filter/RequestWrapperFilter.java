/*
 * Decides, for each request, whether the body is replaced by a re-readable and possibly decrypted
 * copy before the rest of the chain runs. On first use it builds a static lookup table from Spring
 * MVC's handler mappings, keyed by "HTTP_METHOD URI_PATTERN". Each request's method and URI are
 * looked up there. When the matched handler method carries @Encrypt, the request is wrapped in
 * SimpleRequestWrapper. Otherwise, or when nothing matches, the original request is passed on
 * unchanged.
 */
package com.renvonex.nbiot.smartglass.filter;

import com.renvonex.nbiot.smartglass.common.Encrypt;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;

import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 请求过滤器
 * <p>
 * 主要功能:
 * 1. 判断处理程序方法的 @Encrypt 注解并决定是否构造并返回可重复读取请求体的请求包装类
 */
@Component
public class RequestWrapperFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(RequestWrapperFilter.class);

    /**
     * Shared by all requests and filled once; the lookup is by exact string, so a request matches
     * only when its URI equals a mapping pattern literally.
     */
    private static final Map<String, HandlerMethod> methodUri2HandlerMethodMap = new HashMap<>();

    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // Runs on every request, but after the first successful fill the non-empty map makes this
        // a quick check under the class lock.
        initHandlerMappingMap();
        String method = request.getMethod();
        String requestURI = request.getRequestURI();
        String contentType = request.getContentType();

        log.info(">>>>> REQUEST_METHOD: [{}], CONTENT_TYPE: [{}], REQUEST_URI: [{}]", method, contentType, requestURI);

        // Example key: a POST to /api/login is looked up as "POST /api/login".
        HandlerMethod handlerMethod = methodUri2HandlerMethodMap.get(method + " " + requestURI);

        if (handlerMethod == null) {
            log.info(">>>>> NON_HANDLER_METHOD_FOUND");
            filterChain.doFilter(request, response);
            return;
        }

        // 构造并添加请求包装类
        ServletRequest modifiedRequest = request;
        // The wrapper reads and decrypts the whole body in its constructor, so an IOException from
        // reading surfaces here, before the chain continues.
        if (handlerMethod.getMethodAnnotation(Encrypt.class) != null) {
            modifiedRequest = new SimpleRequestWrapper(request);
        }

        filterChain.doFilter(modifiedRequest, response); // 过滤器链继续执行
    }

    private static synchronized void initHandlerMappingMap() {
        // Needs the application context to be available; if the mapping yields no entries, the map
        // stays empty and the build is retried on the next request.
        if (methodUri2HandlerMethodMap.size() == 0) {
            RequestMappingHandlerMapping mapping = (RequestMappingHandlerMapping) SimpleApplicationContextAware
                    .getApplicationContext().getBean("requestMappingHandlerMapping");
            Map<RequestMappingInfo, HandlerMethod> handlerMethods = mapping.getHandlerMethods();

            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMethods.entrySet()) {
                RequestMappingInfo info = entry.getKey();
                HandlerMethod handlerMethod = entry.getValue();
                Set<RequestMethod> methods = info.getMethodsCondition().getMethods();
                // 未限定请求方法的映射接受所有方法
                if (methods.isEmpty()) {
                    // A mapping with no method condition is registered under every RequestMethod
                    // value, for example "GET /x", "POST /x" and so on.
                    methods = EnumSet.allOf(RequestMethod.class);
                }
                Set<String> uris = info.getPatternsCondition().getPatterns();
                methods.forEach(method -> {
                    uris.forEach(uri -> {
                        // When two mappings produce the same key, the later one in iteration order
                        // replaces the earlier.
                        methodUri2HandlerMethodMap.put(method + " " + uri, handlerMethod);
                    });
                });
            }
        }
    }
}
