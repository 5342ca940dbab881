/*
 * Starts the shared application once and checks its start-up state and the request envelope: an
 * RSA key pair in Redis, a started MQ consumer, the public key served over HTTP, a sealed request
 * round-tripping through call, and a sealed request without its salt being refused.
 */
package com.renvonex.nbiot.smartglass;

import static com.renvonex.nbiot.smartglass.AppTestSupport.call;
import static com.renvonex.nbiot.smartglass.AppTestSupport.post;
import static com.renvonex.nbiot.smartglass.AppTestSupport.redis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Consumer;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start: Spring on MariaDB, Redis and RocketMQ, the RSA key pair, and the encrypted envelope.
 */
class StartTest {

    @BeforeAll
    static void start() throws Exception {
        AppTestSupport.start();
    }

    @Test
    void startMakesTheRsaKeyPairAndStartsTheMqConsumer() throws Exception {
        // Both keys sit in Redis as JSON objects; the public key served must equal the stored one.
        assertNotNull(JSON.parseObject(redis().opsForValue().get("RSA_PRIVATE_KEY")).getString("rsaPrivateKey"));
        assertTrue(AppTestSupport.bean(Consumer.class).isStarted());

        JSONObject request = new JSONObject();
        // Posted as plain, unsealed JSON with the action inside data; 2000 is the success code the
        // other tests also expect.
        request.put("requestTime", "1");
        request.put("data", JSON.parseObject("{\"action\":\"getRSAPublicKey\"}"));
        JSONObject answer = JSON.parseObject(post("/app/v1/getRSAPublicKey", request.toString(), Map.of()).body());
        assertEquals("2000", answer.getString("code"));
        assertEquals(JSON.parseObject(redis().opsForValue().get("RSA_PUBLIC_KEY")).getString("rsaPublicKey"),
                answer.getJSONObject("data").getString("rsaPublicKey"));
    }

    @Test
    void encryptedRoundTripThroughSampleTest() throws Exception {
        JSONObject answer = call("/sample/test", JSON.parseObject("{\"action\":\"test\"}"));
        assertEquals("2000", answer.getString("code"));
        assertEquals("test", answer.getJSONObject("data").getString("test"));
        assertEquals("test", answer.getJSONObject("data").getString("reply"));
    }

    @Test
    void requestWithoutSaltIsInvalidSalt() throws Exception {
        JSONObject envelope = new AppTestSupport.Envelope().seal(JSON.parseObject("{\"action\":\"test\"}"));
        // Only salt is removed from an otherwise valid sealed envelope, so 4007 and the null data
        // come from the missing salt alone.
        envelope.remove("salt");
        JSONObject answer = JSON.parseObject(post("/sample/test", envelope.toString(), Map.of()).body());
        assertEquals("4007", answer.getString("code"));
        assertNull(answer.get("data"));
    }
}
