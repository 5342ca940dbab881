/*
 * Checks strings against a phone-number pattern.
 */
package com.renvonex.nbiot.smartglass.util;

import java.util.regex.Pattern;

public class RegexUtil {

    // 中国大陆手机号：1开头的11位数字
    private static final Pattern PHONE_PATTERN = Pattern.compile("^1\\d{10}$");

    public static boolean validatePhone(String phone) {
        // matches requires the whole string to fit, so "12345" or a 12-digit number fails, and
        // null gives false.
        return phone != null && PHONE_PATTERN.matcher(phone).matches();
    }
}
