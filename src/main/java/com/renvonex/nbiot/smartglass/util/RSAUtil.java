/*
 * RSA helpers for the key pair whose private half decrypts the salt field of WebSocket requests.
 * generateKey makes a 2048-bit pair as Base64 strings, and decrypt reverses PKCS#1 v1.5 encryption
 * with the private half.
 */
package com.renvonex.nbiot.smartglass.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RSAUtil {

    private static final Logger log = LoggerFactory.getLogger(RSAUtil.class);

    /**
     * Clients must encrypt with the same padding. With a 2048-bit key each ciphertext is 256 bytes
     * and carries at most 245 bytes of plaintext.
     */
    private static final String CIPHER_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * 生成RSA密钥对
     *
     * @return 仅含一项的Map：Base64公钥 -> Base64私钥
     */
    public static Map<String, String> generateKey() throws NoSuchAlgorithmException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        Map<String, String> map = new HashMap<>();
        // The public key is X.509 encoded and the private key is PKCS#8, the format decrypt reads
        // back.
        map.put(Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()),
                Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded()));
        return map;
    }

    /**
     * 私钥解密
     *
     * @return 明文，失败时返回null
     */
    public static String decrypt(String encrypt, String privateKey) {
        try {
            PrivateKey key = KeyFactory.getInstance("RSA")
                    .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Bad Base64, a null argument, a wrong key or bad padding all throw into the catch,
            // which logs and falls through to null.
            return new String(cipher.doFinal(Base64.getDecoder().decode(encrypt)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.info(">>>>> RSA_DECRYPT_ERROR");
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        return null;
    }
}
