/*
 * Rejects calls to @RequestLimit handler methods when one client IP has called the same URI too
 * often within a fixed window. Counters live in the Redis hash HASH_REQ_LIMIT. Each field is a
 * JSON object of ip and uri, and each value is a JSON object of count and firstAccessTime. On
 * rejection it writes a Result JSON to the response and returns false, which stops the handler
 * from running. The reply depends on the attributes left by SimpleRequestWrapper: requests without
 * decryptIV get INVALID_SALT instead of TOO_FREQUENT_ACCESS.
 */
package com.renvonex.nbiot.smartglass.interceptor;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.HASH_REQ_LIMIT;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;
import com.renvonex.nbiot.smartglass.util.StringUtil;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 自定义拦截器（请求次数拦截器）
 * <p>
 * 主要功能：
 * <p>
 * 检测请求是否合法，合法则放行；非法则返回：太频繁访问（TOO_FREQUENT_ACCESS）
 */
@Component
public class RequestLimitInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(RequestLimitInterceptor.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws Exception {
        // Assumes the interceptor only sees controller-method handlers; any other handler type
        // would fail this cast.
        HandlerMethod handlerMethod = (HandlerMethod) handler;
        RequestLimit requestLimit = handlerMethod.getMethodAnnotation(RequestLimit.class);

        // 没有限流注解，直接放行
        if (requestLimit == null) {
            return true;
        }

        // Redis Hash field：ip + uri
        String ipKey = getClientIP(request);
        String uriKey = request.getRequestURI();

        long duration = requestLimit.duration(); // 单位内时间段，ms
        int countLimit = requestLimit.countLimit(); // 单位时间内最大访问次数

        if (isRequestFrequent(ipKey, uriKey, countLimit, duration)) {
            response.setHeader("Content-Type", "application/json");
            response.setCharacterEncoding(StandardCharsets.UTF_8.toString());
            JSONObject responseJsonObj = new JSONObject();
            // "action" is set only when the wrapper decrypted a JSON object in "data"; otherwise
            // the reply is null.
            responseJsonObj.put("reply", request.getAttribute("action")); /**A simple reply*/
            String timestamp = (String) request.getAttribute("requestTime");
            String decryptIV = (String) request.getAttribute("decryptIV");
            // No decryptIV means the handler had no @Encrypt or the salt could not be decrypted,
            // so a throttled request is answered with INVALID_SALT.
            if (decryptIV == null) {
                response.getWriter().write(new Result(ResultEnum.INVALID_SALT, timestamp).toString());
            } else {
                response.getWriter().write(new Result(ResultEnum.TOO_FREQUENT_ACCESS,
                        timestamp, responseJsonObj, timestamp, decryptIV).toString());
            }
            return false;
        }
        return true;
    }

    /**
     * 获取客户端IP（经可信反向代理时，真实IP已由容器按server.forward-headers-strategy从代理请求头中解析）
     */
    private String getClientIP(HttpServletRequest request) {
        // The container's remote address is tried first; the proxy headers are read only when it
        // is blank or "unknown", and the last step falls back to the remote address again.
        String ip = request.getRemoteAddr();
        if (StringUtil.isNullOrBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("Proxy-Client-IP");
        }
        if (StringUtil.isNullOrBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("WL-Proxy-Client-IP");
        }
        if (StringUtil.isNullOrBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("HTTP_CLIENT_IP");
        }
        if (StringUtil.isNullOrBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getHeader("HTTP_X_FORWARDED_FOR");
        }
        if (StringUtil.isNullOrBlank(ip) || "unknown".equalsIgnoreCase(ip)) {
            ip = request.getRemoteAddr();
        }
        return ip;
    }

    /**
     * 判断是否为短时间内重复请求
     */
    private synchronized boolean isRequestFrequent(String ip, String uri, int countLimit, long duration) {
        // 使用Redis的Hash存储对每个ip+uri的具体访问情况
        HashOperations<String, String, String> opsForHash = redisTemplate.opsForHash();
        // The method lock covers only this bean in this process; the Redis record is updated by a
        // separate get followed by a put.
        JSONObject fieldJsonObj = new JSONObject();
        fieldJsonObj.put("ip", ip);
        fieldJsonObj.put("uri", uri);
        String field = fieldJsonObj.toString();
        String accessInfoJSON = opsForHash.get(HASH_REQ_LIMIT, field);
        // The first request from this IP to this URI starts a window with count 1 and is always
        // allowed.
        if (accessInfoJSON == null) { // 未收录入库（该ip对该uri第一次访问）
            JSONObject valueJsonObj = new JSONObject();
            valueJsonObj.put("count", 1);
            valueJsonObj.put("firstAccessTime", System.currentTimeMillis());//电脑系统时间单位为ms
            opsForHash.put(HASH_REQ_LIMIT, field, valueJsonObj.toString());
            return false;
        }
        JSONObject valueJsonObj = JSON.parseObject(accessInfoJSON);//缓存值
        long firstAccessTime = valueJsonObj.getLongValue("firstAccessTime");//第一次访问时间
        int countBeforeCurrent = valueJsonObj.getIntValue("count");//此前的访问次数
        long currentTime = System.currentTimeMillis();//获取发送此次请求的时间
        // Example with defaults 20 and 60000: requests 1 to 20 within 60 s raise count to 20; the
        // 21st gives 20+1 > 20 and is rejected. Once 60 s have passed since firstAccessTime, the
        // window restarts.
        if (currentTime - firstAccessTime <= duration) {
            /**
             * duration ms内的访问
             * 统计值+1，再与countLimit   比较
             */
            if (countBeforeCurrent + 1 > countLimit) {
                log.debug(">>>>> TOO_FREQUENT_ACCESS, IP: [{}], URI: [{}], DURATION: [{}] MS, COUNT_LIMIT: [{}]",
                        ip, uri, duration, countLimit);
                // Rejected requests leave the record untouched, so they neither raise the count
                // nor extend the window.
                return true;
            } else {
                valueJsonObj.put("count", countBeforeCurrent + 1);
                opsForHash.put(HASH_REQ_LIMIT, field, valueJsonObj.toString());
                return false;
            }
        } else {
            /**duration ms内无访问*/
            valueJsonObj.put("count", 1);
            valueJsonObj.put("firstAccessTime", System.currentTimeMillis());//电脑系统时间单位为ms
            opsForHash.put(HASH_REQ_LIMIT, field, valueJsonObj.toString());
            return false;
        }
    }
}
