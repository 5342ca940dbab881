/*
 * Treats null, empty and whitespace-only text such as "  " as blank.
 */
package com.renvonex.nbiot.smartglass.util;

public class StringUtil {

    public static boolean isNullOrBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
