/*
 * Static helpers for AES encryption and decryption with Base64 text. The encrypt/decrypt pair
 * derives a 128-bit key from a seed string and returns an empty string on failure. The WithSpec
 * pair uses CBC with PKCS5 padding, a 32-character key and a 16-character IV made by space-padding
 * or cutting the given strings, and returns null on failure. decryptOneNet decrypts with a raw
 * byte key and unpacks a length-prefixed payload. Errors are logged through ErrorPrintUtil rather
 * than thrown.
 */
package com.renvonex.nbiot.smartglass.util;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AESUtil {

    private static final Logger log = LoggerFactory.getLogger(AESUtil.class);

    private static final String CIPHER_MODE = "AES/CBC/PKCS5Padding";

    /**
     * @param mode 加密(ENCRYPT_MODE)  or 解密(DECRYPT_MODE)
     */
    private static Cipher getCipher(int mode, String seed) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
        // Because the same seed gives the same key, encrypt and decrypt called with one seed pair
        // up. The plain "AES" transformation uses the provider's default mode and padding, which
        // for the standard SunJCE provider is ECB with PKCS5 padding.
        KeyGenerator keygen = KeyGenerator.getInstance("AES");
        // SHA1PRNG seeded before first use gives the same key for the same seed
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(seed.getBytes());
        keygen.init(128, random);
        SecretKey originalKey = keygen.generateKey();
        byte[] raw = originalKey.getEncoded();
        SecretKey key = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(mode, key);
        return cipher;
    }

    /**
     * 加密
     */
    public static String encrypt(String content, String seed) {
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE, seed);
            byte[] encrypts = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypts);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            // Failure yields an empty string rather than null, unlike the WithSpec methods.
            return "";
        }
    }

    /**
     * 解密
     */
    public static String decrypt(String encrypt, String seed) {
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE, seed);
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(encrypt));
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return "";
        }
    }

    // 不足长度时以空格补齐，超出时截断
    private static byte[] createSpecBytes(String spec, int length) {
        // For example, spec "abc" with length 16 becomes "abc" plus 13 spaces, and a 40-character
        // spec keeps its first 32 characters. The cut is made on characters before UTF-8 encoding,
        // so the byte count equals length only for single-byte characters.
        StringBuilder sb = new StringBuilder();
        sb.append(spec);
        while (sb.length() < length) {
            sb.append(" ");
        }
        return sb.substring(0, length).getBytes(StandardCharsets.UTF_8);
    }

    // 有明确的秘钥和IV的加密方式
    public static String encryptWithSpec(String content, String key, String iv) {
        // The key is sized to 32 characters, which gives AES-256 for ASCII input, and the IV to
        // 16, so short key or iv strings still work once padded with spaces.
        try {
            // 键长度16的倍数
            // 创建密码器
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            // 初始化为加密模式的密码器
            cipher.init(Cipher.ENCRYPT_MODE, (new SecretKeySpec(createSpecBytes(key, 32), "AES")), new IvParameterSpec(createSpecBytes(iv, 16)));
            // 加密
            byte[] data = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // AES加密数据
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            log.info(">>>>> AES_ENCRYPT_ERROR");
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        return null;
    }

    /**
     * 解密
     *
     * @param encrypt 待解密的加密字符串
     */
    public static String decryptWithSpec(String encrypt, String key, String iv) {
        try {
            // Base64 decoding happens inside the try, so malformed input also ends in the logged
            // null return.
            byte[] encryptBytes = Base64.getDecoder().decode(encrypt);
            Cipher cipher = Cipher.getInstance(CIPHER_MODE);
            // 设置为解密模式
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(createSpecBytes(key, 32), "AES"), new IvParameterSpec(createSpecBytes(iv, 16)));
            return new String(cipher.doFinal(encryptBytes), StandardCharsets.UTF_8);
        } catch (Exception e) {
            log.info(">>>>> AES_DECRYPT_ERROR");
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        return null;
    }

    /**
     * The AES key is the first 32 bytes of aesKey and the IV is its first 16 bytes, so aesKey must
     * hold at least 32 bytes.
     */
    public static String decryptOneNet(String encMsg, byte[] aesKey) {
        // base64
        byte[] bytes = org.apache.commons.codec.binary.Base64.decodeBase64(encMsg);

        SecretKeySpec secretKeySpec = new SecretKeySpec(aesKey, 0, 32, "AES");
        // 偏移向量
        IvParameterSpec ivParameterSpec = new IvParameterSpec(aesKey, 0, 16);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            byte[] decrypts = cipher.doFinal(bytes);

            // 前16字节为随机串，随后4字节为消息长度，再之后为消息内容
            byte[] msgLenBytes = new byte[4];
            System.arraycopy(decrypts, 16, msgLenBytes, 0, 4);
            int len = getMsgLen(msgLenBytes);
            // A length larger than the remaining decrypted bytes makes arraycopy throw, and the
            // catch turns that into null.
            byte[] msg = new byte[len];
            System.arraycopy(decrypts, 16 + 4, msg, 0, len);

            return new String(msg, StandardCharsets.UTF_8);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Reads the four bytes as a big-endian integer: 00 00 01 02 gives 0x0102 = 258. Masking with
     * 0xFF stops bytes at or above 0x80 from sign-extending.
     */
    private static int getMsgLen(byte[] bytes) {
        int len = 0;
        len += (bytes[0] & 0xFF) << 24;
        len += (bytes[1] & 0xFF) << 16;
        len += (bytes[2] & 0xFF) << 8;
        len += (bytes[3] & 0xFF);
        return len;
    }
}
