/*
 * Handles TRAIN_STATUS_NOTICE queue messages. It looks up the users bound to oneNetDeviceId in
 * Redis and pushes them a single notice carrying the message's training flag. Messages for devices
 * with no Redis entry are logged and dropped.
 */
package com.renvonex.nbiot.smartglass.mq;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.DEVICE_USER;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.WebSocketActionEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

@Component
public class TrainStatusNoticeMQMsgHandler implements MQConsumerMsgHandler {

    private static final Logger log = LoggerFactory.getLogger(TrainStatusNoticeMQMsgHandler.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;


    @Override
    public String getType() {
        return TRAIN_STATUS_NOTICE;
    }

    @Override
    public void handleMessage(String message) {
        JSONObject jsonObject = JSON.parseObject(message);
        Long oneNetDeviceId = jsonObject.getLong("oneNetDeviceId");
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        String imei2UserIdsJson = ops.get(DEVICE_USER + oneNetDeviceId);
        if (imei2UserIdsJson == null) {
            log.info(">>>>> NON_USERS_FOUND, ONE_NET_DEVICE_ID: [{}]", oneNetDeviceId);
            return;
        }
        JSONObject responseJsonObj = new JSONObject();
        // Only the first entry of the IMEI-to-user-ids map is used. For {"A":[7,9]} the notice
        // goes to users 7 and 9.
        Map<String, List<Long>> map = JSON.parseObject(imei2UserIdsJson, Map.class);
        List<Long> userIds = new ArrayList<>(map.values()).get(0);
        // Unlike the battery and online handlers, no online-status notice is sent before this one.
        responseJsonObj.put("action", WebSocketActionEnum.TRAIN_STATUS_NOTICE);
        responseJsonObj.put("training", jsonObject.getBoolean("training"));
        writeChannelMsg(responseJsonObj, userIds);
    }
}
