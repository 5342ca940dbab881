/*
 * Fetches a user's info from a remote HTTP API, caching the API's access token in Redis under the
 * YOUDAN_TOKEN key. getUserInfo reads the cached token first and calls getAccessToken only when
 * the key is missing. The token is stored for as many seconds as the token response's expires_in
 * field gives. Exceptions from the HTTP calls are logged and become null returns.
 */
package com.renvonex.nbiot.smartglass.youdan;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.YOUDAN_TOKEN;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.HttpURLConnectionUtil;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

@Component
public class YoudanHandler {

    private static final Logger log = LoggerFactory.getLogger(YoudanHandler.class);

    @Autowired
    private YoudanConfig youdanConfig;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Get youdan API access_token
     * @return the raw token response, or null on failure
     */
    public String getAccessToken(){
        // Shop id, app key and secret from YoudanConfig are concatenated into the query string
        // exactly as configured.
        String query = "shop_id=" + youdanConfig.getShopId() + "&app_key=" + youdanConfig.getAppKey()
                + "&secret=" + youdanConfig.getSecret();
        try {
            String url = youdanConfig.getHost() + "/token" + "?" + query;
            log.info(">>>>> YOUDAN_TOKEN_FETCHING ......");
            String response = HttpURLConnectionUtil.httpGet(url, null);
            log.info(">>>>> YOUDAN_TOKEN fetched");
            return response;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        // Reached only when building the URL or the GET request threw.
        return null;
    }

    /**
     * get youdan API User Info
     * @param unionId   user union id
     * @return the raw user info response, or null on failure
     */
    public String getUserInfo(String unionId){
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        // Reuse the cached token; fetch and cache a new one when absent
        String accessToken = ops.get(YOUDAN_TOKEN);
        // A missing key means the token was never cached or its Redis expiry has passed.
        if(accessToken == null){
            String accessTokenJson = getAccessToken();
            JSONObject tokenJsonObj = JSON.parseObject(accessTokenJson);
            accessToken = tokenJsonObj.getString("access_token");
            if(accessToken != null){
                // With expires_in of 7200, the key lives two hours, after which the next call
                // fetches a new token; a response without access_token is not cached.
                ops.set(YOUDAN_TOKEN, accessToken, Duration.ofSeconds(tokenJsonObj.getLong("expires_in")));
            }
        }

        String query = "access_token=" + accessToken + "&unionid=" + unionId;
        try {
            String url = youdanConfig.getHost() + "/user/info" + "?" + query;
            String response = HttpURLConnectionUtil.httpGet(url, null);
            log.info(">>>>> YOUDAN_USER_INFO: [{}]", response);
            return response;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        // Reached only when the user info request threw.
        return null;
    }

}
