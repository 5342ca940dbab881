/*
 * Handles DEVICE_ONLINE queue messages. It takes the device's IMEI and bound user ids from the
 * Redis entry keyed by oneNetDeviceId and pushes those users an online notice. It then reads the
 * battery resource from the device through OneNetHandler and, if the read and parse succeed,
 * pushes a battery notice too. Each failure after the online notice just ends the method, so users
 * can get the online notice without a battery one.
 */
package com.renvonex.nbiot.smartglass.mq;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.DEVICE_USER;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.WebSocketActionEnum;
import com.renvonex.nbiot.smartglass.onenet.OneNetConstant;
import com.renvonex.nbiot.smartglass.onenet.OneNetHandler;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;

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
public class DeviceOnlineMQMsgHandler implements MQConsumerMsgHandler {

    private static final Logger log = LoggerFactory.getLogger(DeviceOnlineMQMsgHandler.class);

    @Autowired
    private OneNetHandler oneNetHandler;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;


    @Override
    public String getType() {
        return DEVICE_ONLINE;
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
        Map<String, List<Long>> map = JSON.parseObject(imei2UserIdsJson, Map.class);
        // The IMEI and the user list both come from the first map entry. For {"A":[7,9]} the IMEI
        // is "A" and the users are 7 and 9.
        String imei = new ArrayList<>(map.keySet()).get(0);
        List<Long> userIds = new ArrayList<>(map.values()).get(0);
        writeChannelMsg(responseJsonObj, userIds);
        log.info(">>>>> READING_BATTERY");
        String batteryJson = oneNetHandler.readResource(imei, OneNetConstant.BATTERY_OBJECT_ID, OneNetConstant.INSTANCE_ID, OneNetConstant.BATTERY_RESOURCE_ID, 5);
        if (batteryJson == null) {
            return;
        }
        JSONObject batteryJsonObj = JSON.parseObject(batteryJson);
        // Calling equals on the constant means a missing errno gives false and the method returns,
        // instead of failing on null.
        Integer successNo = 0;
        if (!successNo.equals(batteryJsonObj.getInteger("errno"))) {
            return;
        }
        Integer battery;
        try {
            // The reply must contain data[0].res[0].val. A missing array, a wrong element type or
            // an empty list throws here, is logged, and no battery notice is sent.
            battery = ((JSONObject) ((JSONObject) batteryJsonObj.getJSONArray("data").get(0)).getJSONArray("res").get(0)).getInteger("val");
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return;
        }
        // The online notice was already turned into text, so clearing and reusing the object does
        // not change it.
        responseJsonObj.clear();
        responseJsonObj.put("action", WebSocketActionEnum.BATTERY_NOTICE);
        responseJsonObj.put("battery", battery);
        writeChannelMsg(responseJsonObj, userIds);
    }
}
