/*
 * Reads the incoming body once, tries to decrypt it, and keeps the result as bytes that later
 * readers can read again and again. When the body is a JSON object, its "salt" is decrypted with
 * an RSA private key loaded from Redis to get an IV. The "data" field is then AES-decrypted using
 * that IV and "requestTime". The rebuilt JSON replaces the body. Along the way it sets the request
 * attributes requestTime, decryptIV and action, which RequestLimitInterceptor later reads when it
 * builds its rejection reply.
 */
package com.renvonex.nbiot.smartglass.filter;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.RSA_PRIVATE_KEY;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.util.AESUtil;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.RSAUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 简易Request包装类
 * <p>
 * 使HttpServletRequest可重复读取请求体
 * <p>
 * 主要功能：
 * <p>
 * 1. 缓存请求体
 * <p>
 * 2. 尝试对请求体解密
 */
public class SimpleRequestWrapper extends HttpServletRequestWrapper {

    private static final Logger log = LoggerFactory.getLogger(SimpleRequestWrapper.class);

    /**
     * Final body as UTF-8 bytes: the original text, or the rebuilt JSON after decryption.
     */
    private final byte[] body;

    public SimpleRequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Consumes the underlying input stream, so after this only the cached body can be read.
        String bodyString = getDecryptBodyString(request);
        body = bodyString.getBytes(StandardCharsets.UTF_8);
    }

    private String getDecryptBodyString(HttpServletRequest request) throws IOException {
        StringBuilder builder = new StringBuilder();
        try {
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
            String line;
            // readLine drops line terminators, so a multi-line body is joined into one line
            // without newlines.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            bufferedReader.close();
        } catch (IOException e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            throw e;
        }

        String requestBody = builder.toString();
        int requestBodyLength = requestBody.length();

        // 打印原始请求体
        if (requestBodyLength > 500) {
            log.info(">>>>> ORIGIN_REQUEST_BODY: [{}]", requestBody.substring(0, 250)
                    + "..." + (requestBodyLength - 500) + "..."
                    + requestBody.substring(requestBodyLength - 250));
        } else {
            log.info(">>>>> ORIGIN_REQUEST_BODY: [{}]", requestBody);
        }

        // salt验证部分
        JSONObject reqJsonObj;
        try {
            reqJsonObj = JSON.parseObject(requestBody);
        } catch (JSONException e) {
            // Text that is not valid JSON is handled the same way as an empty body and returned
            // unchanged.
            reqJsonObj = null;
        }
        // 请求体为空或不是JSON对象时原样交给控制器
        if (reqJsonObj == null) {
            return requestBody;
        }
        String encryptIV = reqJsonObj.getString("salt");
        //从redis中获取私钥
        RedisTemplate<String, String> redisTemplate = SimpleApplicationContextAware.getBean(StringRedisTemplate.class);
        // The Redis value is a JSON document whose "rsaPrivateKey" field holds the key.
        String keysJSON = redisTemplate.opsForValue().get(RSA_PRIVATE_KEY);
        JSONObject keysObj = JSON.parseObject(keysJSON);
        String rsaPrivateKey = keysObj.getString("rsaPrivateKey");
        //持有私钥解密iv
        String decryptIV = RSAUtil.decrypt(encryptIV, rsaPrivateKey);
        // If RSA decryption yields null, the body is returned with "salt" still in it and no
        // attributes are set, so the interceptor later finds no decryptIV.
        if (decryptIV == null) {
            return reqJsonObj.toString();
        }
        reqJsonObj.put("decryptIV", decryptIV);

        //对data解密
        reqJsonObj.remove("salt");
        String requestTime = reqJsonObj.getString("requestTime");
        // These attributes go on the wrapped request, which shares its attributes with the wrapper
        // that later handlers see.
        request.setAttribute("requestTime", requestTime);
        request.setAttribute("decryptIV", decryptIV);
        // The AES step depends on both requestTime and the decrypted IV; if it yields null, the
        // body keeps the encrypted "data" but already carries decryptIV instead of salt.
        String dataDecrypted = AESUtil.decryptWithSpec(reqJsonObj.getString("data"), requestTime, decryptIV);
        if (dataDecrypted == null) {
            return reqJsonObj.toString();
        }
        try {
            // Only a decrypted value that parses as a JSON object replaces "data"; any other text
            // leaves the encrypted string in place.
            JSONObject decryptData = JSON.parseObject(dataDecrypted);
            request.setAttribute("action", decryptData.get("action"));
            reqJsonObj.put("data", decryptData);
        } catch (Exception e) {
            // 解密后的data为普通字符串时不支持
            log.info(">>>>> DECRYPT_DATA_IS_STRING, NOT_SUPPORT");
        }
        //把解密的请求参数组装给目标controller处理
        return reqJsonObj.toString();
    }

    @Override
    public BufferedReader getReader() {
        // Built on a fresh stream each time, so getReader and getInputStream can both be called
        // and each starts from the beginning of the body.
        return new BufferedReader(new InputStreamReader(this.getInputStream(), StandardCharsets.UTF_8));
    }

    @Override
    public ServletInputStream getInputStream() {

        // Each call creates a new stream over the same bytes, which is what lets the body be read
        // more than once.
        final ByteArrayInputStream bais = new ByteArrayInputStream(body);

        return new ServletInputStream() {
            @Override
            public int read() {
                // Returns -1 once all cached bytes have been read.
                return bais.read();
            }

            @Override
            public boolean isFinished() {
                return false;
            }

            @Override
            public boolean isReady() {
                return false;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
            }
        };
    }
}
