/*
 * Answers a POST on /sample/getRSAPublicKey with the RSA public key held in Redis and its expiry
 * time, echoing the request's action and requestTime in a SUCCESS result.
 */
package com.renvonex.nbiot.smartglass.controller;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.RSA_PUBLIC_KEY;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sample")
public class RSAPublicKeyController {
    private static final Logger log = LoggerFactory.getLogger(RSAPublicKeyController.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @PostMapping("/getRSAPublicKey")
    @ResponseBody
    public Object getRSAPublicKey(@RequestBody JSONObject reqJsonObj) {
        log.info(">>>>> REQUEST_PARAM: [{}]", reqJsonObj);
        JSONObject dataJsonObj = new JSONObject();

        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        // The key is stored as a JSON string under RSA_PUBLIC_KEY. When it is absent, the reply
        // leaves out rsaPublicKey and expireTime instead of failing.
        String rsaPublicKeyJson = ops.get(RSA_PUBLIC_KEY);
        if (rsaPublicKeyJson != null) {
            JSONObject keyJsonObj = JSON.parseObject(rsaPublicKeyJson);
            dataJsonObj.put("rsaPublicKey", keyJsonObj.get("rsaPublicKey"));
            dataJsonObj.put("expireTime", keyJsonObj.get("expireTime"));
        }

        JSONObject reqDataJsonObj = reqJsonObj.getJSONObject("data");
        // The caller's data.action comes back as reply; it is null when data or action is missing.
        dataJsonObj.put("reply", reqDataJsonObj == null ? null : reqDataJsonObj.get("action"));
        JSONObject jsonObject = new JSONObject();
        // The payload is nested one level deeper than in SampleController, giving
        // {"data":{"rsaPublicKey":...,"expireTime":...,"reply":...}}.
        jsonObject.put("data", dataJsonObj);
        // This endpoint has no @Encrypt and passes no IV argument, unlike the /sample endpoints in
        // SampleController.
        return new Result(ResultEnum.SUCCESS,
                reqJsonObj.getString("requestTime"),
                jsonObject);
    }
}
