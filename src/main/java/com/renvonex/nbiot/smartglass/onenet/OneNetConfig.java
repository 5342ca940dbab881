/*
 * Holds four settings injected from configuration properties when the bean is created and exposes
 * them through getters only. Each @Value has no default, so a missing property stops the bean from
 * being created.
 */
package com.renvonex.nbiot.smartglass.onenet;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * OneNET平台参数
 */
@Component
public class OneNetConfig {
    /**
     * API地址，如 https://api.heclouds.com
     */
    @Value("${onenet.host}")
    private String host;

    /**
     * 数据推送的签名token
     */
    @Value("${onenet.token}")
    private String token;

    @Value("${onenet.api-key}")
    private String apiKey;

    /**
     * Base64编码的HMAC密钥
     */
    @Value("${onenet.access-key}")
    private String accessKey;

    public String getHost() {
        return host;
    }

    public String getToken() {
        return token;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAccessKey() {
        return accessKey;
    }
}
