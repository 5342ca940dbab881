/*
 * Checks a signature by signing the sorted parameters again with the given key and comparing the
 * Base64 text.
 */
package com.renvonex.nbiot.smartglass.youdan;

import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 有蛋通知签名校验
 */
public class YoudanSignature {

    private static final Logger log = LoggerFactory.getLogger(YoudanSignature.class);

    /**
     * 参数按名称排序后拼接为 name=value&...，以SHA256withRSA签名（PKCS#1 v1.5签名是确定的），
     * 与传入的Base64签名比对
     */
    public static boolean rsa256Check(Map<String, String> params, String key, String sign) {
        // TreeMap orders names in String order, and a null value prints as null. For {b=2, a=1}
        // the content is a=1&b=2. A null name makes TreeMap throw before the try, so that error
        // reaches the caller.
        String content = new TreeMap<>(params).entrySet().stream()
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .collect(Collectors.joining("&"));
        try {
            PrivateKey privateKey = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(privateKey);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            // The comparison is exact, so any difference in Base64 padding or letter case fails.
            // Bad keys or algorithms fall into the catch and give false.
            return Base64.getEncoder().encodeToString(signature.sign()).equals(sign);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return false;
        }
    }
}
