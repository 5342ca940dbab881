/*
 * Checks a user's token against Redis and rotates it on success, while still accepting one
 * previous token. checkToken keeps the new and old tokens as separate keys and lets Redis expire
 * them. checkTokenBak keeps both in one hash entry as JSON with timestamps and checks expiry
 * itself. Both take the token lifetime in hours from Config.getTokenExpire.
 */
package com.renvonex.nbiot.smartglass.common;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.HASH_USER_TOKEN;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.USER_NEW_TOKEN;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.USER_OLD_TOKEN;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

@Component
public class Authentication {
    private static final Logger log = LoggerFactory.getLogger(Authentication.class);
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @Autowired
    private Config config;

    /**
     * Returns null if an argument is null or the token matches neither stored token. Returns an
     * empty map if the user has no record or the matched token has expired. Otherwise returns one
     * entry: the current token mapped to its issue time in epoch milliseconds.
     */
    public Map<String, Long> checkTokenBak(String userId, String token) {
        if (userId == null || token == null) {
            return null;
        }
        HashOperations<String, Object, Object> ops = redisTemplate.opsForHash();
        String tokenJson = (String) ops.get(HASH_USER_TOKEN, userId);
        Map<String, Long> map = new HashMap<>();
        if (tokenJson == null) {
            return map;
        }
        JSONObject tokenJsonObj = JSON.parseObject(tokenJson);
        // Hours become milliseconds: a token.expire of 2 gives 2 × 60 × 60 × 1000 = 7,200,000 ms.
        long expire = config.getTokenExpire() * 60L * 60L * 1000L;
        String nToken = tokenJsonObj.getString("nToken");
        long nTime = tokenJsonObj.getLongValue("nTime");
        if (token.equals(nToken)) {
            if (System.currentTimeMillis() <= tokenJsonObj.getLongValue("nTime") + expire) {
                // The presented token becomes oToken and keeps its old time, and a fresh
                // 32-character hex UUID becomes nToken stamped with the current time.
                String newToken = UUID.randomUUID().toString().replaceAll("-", "");
                tokenJsonObj.put("oToken", nToken);
                tokenJsonObj.put("oTime", nTime);
                nTime = System.currentTimeMillis();
                tokenJsonObj.put("nToken", newToken);
                tokenJsonObj.put("nTime", nTime);
                ops.put(HASH_USER_TOKEN, userId, tokenJsonObj.toString());
                map.put(newToken, nTime);
            }
            return map;
        } else if (token.equals(tokenJsonObj.getString("oToken"))) {
            // The old token's window is measured from oTime; on success nToken stays the same and
            // only its time is reset to now.
            if (System.currentTimeMillis() <= tokenJsonObj.getLongValue("oTime") + expire) {
                nTime = System.currentTimeMillis();
                tokenJsonObj.put("nTime", nTime);
                ops.put(HASH_USER_TOKEN, userId, tokenJsonObj.toString());
                map.put(nToken, nTime);
            }
            return map;
        }
        return null;
    }

    public String checkToken(String userId, String token) {
        if (userId == null || token == null) {
            return null;
        }
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        String redisNewToken = ops.get(USER_NEW_TOKEN + userId);
        // Reads the remaining time-to-live, in seconds, before the key is overwritten, so the old
        // token can take over that lifetime.
        Long expire = ops.getOperations().getExpire(USER_NEW_TOKEN + userId);
        if (token.equals(redisNewToken)) {
            String newToken = UUID.randomUUID().toString().replaceAll("-", "");
            ops.set(USER_NEW_TOKEN + userId, newToken, Duration.ofHours(config.getTokenExpire()));
            // Example: with token.expire 24 and 600 s left on the presented token, the new token
            // gets 24 h and the presented one stays valid as the old token for 600 s more.
            ops.set(USER_OLD_TOKEN + userId, redisNewToken, Duration.ofSeconds(Objects.requireNonNull(expire)));
            return newToken;
        }
        String redisOldToken = ops.get(USER_OLD_TOKEN + userId);
        if (token.equals(redisOldToken)) {
            String newToken = ops.get(USER_NEW_TOKEN + userId);
            // Presenting the old token returns the current new token unchanged and resets its
            // expiry to the full lifetime; the new-token key must still exist.
            ops.set(USER_NEW_TOKEN + userId, Objects.requireNonNull(newToken), Duration.ofHours(config.getTokenExpire()));
            return newToken;
        }
        return null;
    }
}
