/*
 * Builds an RSA public key from the Base64 modulus and exponent strings of a JSON Web Key, then
 * checks a signed JWT against it. The check requires a matching issuer, audience and subject plus
 * an auth_time claim. Failures come back as null or false instead of exceptions.
 */
package com.renvonex.nbiot.smartglass.util;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JWTUtil {

    private static final Logger log = LoggerFactory.getLogger(JWTUtil.class);

    public static PublicKey getPublicKey(String n, String e) {
        // Signum 1 reads the decoded bytes as an unsigned big-endian number, so a leading byte at
        // or above 0x80 does not make the modulus negative. The Commons Codec decoder accepts both
        // the standard and the URL-safe Base64 alphabets.
        BigInteger modulus = new BigInteger(1, Base64.decodeBase64(n));
        BigInteger publicExponent = new BigInteger(1, Base64.decodeBase64(e));

        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
        KeyFactory keyFactory;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(keySpec);
        } catch (Exception ex) {
            ErrorPrintUtil.printErrorMsg(log, ex);
            return null;
        }
    }

    /**
     * @param key           公钥
     * @param identityToken jwt token
     * @return boolean 为 ture，则验证成功；为 false，则验证失败
     */
    public static boolean verify(PublicKey key, String identityToken, String iss, String audience, String subject) {
        // 由公钥构造得到一个解析器
        // 设置JWT令牌的颁发者、JWT令牌的受众、JWT令牌的主体
        JwtParser jwtParser = Jwts.parser().setSigningKey(key);

        // Each require call sets an expected claim value. A mismatch, a bad signature or an
        // expired token makes parseClaimsJws throw, which the catch below turns into false.
        jwtParser.requireIssuer(iss);
        jwtParser.requireAudience(audience);
        jwtParser.requireSubject(subject);

        // 使用解析器解析身份凭证，返回解析结果
        Jws<Claims> claim;
        try {
            claim = jwtParser.parseClaimsJws(identityToken);
        } catch (Exception e) {
            // 解析失败直接返回，那无法再取结果了
            return false;
        }

        // 解析结果中须包含auth_time声明
        return claim != null && claim.getBody().containsKey("auth_time");
    }
}
