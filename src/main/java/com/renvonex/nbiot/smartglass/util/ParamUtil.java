/*
 * Flattens a multi-value request parameter map into one value per name.
 */
package com.renvonex.nbiot.smartglass.util;

import java.util.HashMap;
import java.util.Map;

public class ParamUtil {

    /**
     * 请求参数转换为单值Map，每个参数取第一个值
     */
    public static Map<String, String> getMap(Map<String, String[]> parameterMap) {
        Map<String, String> map = new HashMap<>();
        // A parameter with a null or empty value array maps to null, and every value after the
        // first is dropped. For a=[x,y] the result holds a=x.
        parameterMap.forEach((key, values) -> map.put(key, values == null || values.length == 0 ? null : values[0]));
        return map;
    }
}
