/*
 * Hex-encodes an MD5 digest one byte at a time.
 */
package com.renvonex.nbiot.smartglass.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {

    /**
     * MD5摘要，返回32位小写十六进制字符串
     */
    public static String encrypt(byte[] bytes) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
        StringBuilder builder = new StringBuilder();
        for (byte b : digest) {
            // The mask keeps a negative byte from widening to eight hex digits. Byte -1 becomes
            // 255 and prints ff; byte 10 prints 0a.
            builder.append(String.format("%02x", b & 0xFF));
        }
        return builder.toString();
    }
}
