/*
 * Builds a response body as a fastjson JSONObject. Each constructor writes code and message from a
 * ResultEnum plus a request time, then adds data, either merged plainly or AES-encrypted under
 * data, and logs the result. Only the push constructor leaves out responseTime and sets
 * requestTime to the current time.
 */
package com.renvonex.nbiot.smartglass.common;

import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.util.AESUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Result extends JSONObject {
    private static final Logger log = LoggerFactory.getLogger(Result.class);

    private void putValue(ResultEnum resultEnum, String requestTime) {
        put("code", resultEnum.getCode());
        put("message", resultEnum.getMessage());
        put("requestTime", requestTime);
        put("responseTime", String.valueOf(System.currentTimeMillis()));
    }

    private void putPushValue(ResultEnum resultEnum, String requestTime) {
        put("code", resultEnum.getCode());
        put("message", resultEnum.getMessage());
        put("requestTime", requestTime);
    }

    public Result(ResultEnum resultEnum, String requestTime) {
        putValue(resultEnum, requestTime);
        log.info(">>>>> RESPONSE_BODY: [{}]", this);
    }

    public Result(ResultEnum resultEnum, String requestTime, JSONObject data) {
        putValue(resultEnum, requestTime);
        if (data != null) {
            // Merged after the standard fields, so a data key named code, message, requestTime or
            // responseTime replaces that field.
            putAll(data);
        }
        log.info(">>>>> RESPONSE_BODY: [{}]", this);
    }

    public Result(ResultEnum resultEnum, String requestTime, JSONObject data, String key, String iv) {
        putValue(resultEnum, requestTime);
        int length = data.toString().length();
        // Long text is logged shortened: for 800 characters the log shows the first 250, then
        // ...300..., which is the number of characters left out, then the last 250.
        if (length > 500) {
            log.info(">>>>> NON_ENCRYPTED_RESPONSE_DATA: [{}]",
                    data.toString().substring(0, 250) + "..." + (length - 500) + "..." + data.toString().substring(length - 250));
        } else {
            log.info(">>>>> NON_ENCRYPTED_RESPONSE_DATA: [{}]", data);
        }
        // data must not be null, because toString is called on it; only the encrypted text goes
        // into the body.
        put("data", AESUtil.encryptWithSpec(data.toString(), key, iv));
        length = this.toString().length();
        if (length > 500) {
            log.info(">>>>> RESPONSE_BODY: [{}]", this.toString().substring(0, 250) + "..." + (length - 500) + "..." + this.toString().substring(length - 250));
        } else {
            log.info(">>>>> RESPONSE_BODY: [{}]", this);
        }
    }

    public Result(ResultEnum resultEnum, JSONObject data, String key, String iv) {
        putPushValue(resultEnum, String.valueOf(System.currentTimeMillis()));
        log.info(">>>>> NON_ENCRYPTED_RESPONSE_DATA: [{}]", data);
        put("data", AESUtil.encryptWithSpec(data.toString(), key, iv));
        log.info(">>>>> RESPONSE_BODY: [{}]", this);
    }
}
