/*
 * Handles BATTERY_NOTICE queue messages by finding the users bound to the message's oneNetDeviceId
 * in Redis. It then pushes them two WebSocket notices through writeChannelMsg: first one marking
 * the device online, then one carrying the reported battery value. Messages for a device with no
 * Redis entry are logged and dropped.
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
public class BatteryNoticeMQMsgHandler implements MQConsumerMsgHandler {

    private static final Logger log = LoggerFactory.getLogger(BatteryNoticeMQMsgHandler.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;


    @Override
    public String getType() {
        return BATTERY_NOTICE;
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
        responseJsonObj.put("action", WebSocketActionEnum.ON_OFF_LINE_NOTICE);
        responseJsonObj.put("status", "online");
        // The Redis value maps an IMEI to its user ids, for example {"A":[7,9]}. Only the first
        // entry's id list is used, here [7,9].
        Map<String, List<Long>> map = JSON.parseObject(imei2UserIdsJson, Map.class);
        List<Long> userIds = new ArrayList<>(map.values()).get(0);
        writeChannelMsg(responseJsonObj, userIds);
        // Clearing the object does not change the notice already sent, because writeChannelMsg
        // turns each frame into text before writing it. The object is then reused for the battery
        // notice.
        responseJsonObj.clear();
        responseJsonObj.put("action", WebSocketActionEnum.BATTERY_NOTICE);
        responseJsonObj.put("battery", jsonObject.getInteger("battery"));
        writeChannelMsg(responseJsonObj, userIds);
    }
}
