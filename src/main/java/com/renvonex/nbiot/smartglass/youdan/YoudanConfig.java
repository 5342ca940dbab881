/*
 * Holds five settings injected from configuration properties when the bean is created and exposes
 * them through getters only. Each @Value has no default, so a missing property stops the bean from
 * being created.
 */
package com.renvonex.nbiot.smartglass.youdan;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 有蛋接口参数
 */
@Component
public class YoudanConfig {
    @Value("${youdan.host}")
    private String host;

    @Value("${youdan.shop-id}")
    private String shopId;

    @Value("${youdan.app-key}")
    private String appKey;

    @Value("${youdan.secret}")
    private String secret;

    /**
     * Base64编码的PKCS#8 RSA私钥，用于校验购买通知的签名
     */
    @Value("${youdan.private-key}")
    private String privateKey;

    public String getHost() {
        return host;
    }

    public String getShopId() {
        return shopId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSecret() {
        return secret;
    }

    public String getPrivateKey() {
        return privateKey;
    }
}
