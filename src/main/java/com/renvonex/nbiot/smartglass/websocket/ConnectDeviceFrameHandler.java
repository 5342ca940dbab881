/*
 * Handles a CONNECT_DEVICE frame. It resolves the user's device, binds or registers it when
 * needed, records the pairing in Redis, and replies with device name, permissions and, for known
 * devices, online status and battery. A user who already has a bound device gets that device
 * whatever IMEI and IMSI are sent. Otherwise the IMEI and IMSI either select a stored device to
 * bind or lead to creating one on OneNet and locally. The binding result decides host status,
 * which grants DEVICE_OPERATION.
 */
package com.renvonex.nbiot.smartglass.websocket;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.DEVICE_USER;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.USER_DEVICE;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.common.PermissionEnum;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;
import com.renvonex.nbiot.smartglass.common.ScheduledThreadPoolHelper;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.onenet.OneNetConstant;
import com.renvonex.nbiot.smartglass.onenet.OneNetHandler;
import com.renvonex.nbiot.smartglass.service.DeviceService;
import com.renvonex.nbiot.smartglass.service.UserDeviceService;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.StringUtil;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Component;

@Component
public class ConnectDeviceFrameHandler implements TextFrameHandler {
    private static final Logger log = LoggerFactory.getLogger(ConnectDeviceFrameHandler.class);
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private UserDeviceService userDeviceService;
    @Autowired
    private OneNetHandler oneNetHandler;
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @Autowired
    private Config config;

    @Override
    public String getAction() {
        return CONNECT_DEVICE;
    }

    @Override
    public void handle(Channel channel, JSONObject reqJsonObj, Long userId, String key, String iv) {
        String requestTime = reqJsonObj.getString("requestTime");
        JSONObject dataJsonObj = reqJsonObj.getJSONObject("data");
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        List<UserDevice> userDevices = userDeviceService.find(new QueryWrapper<UserDevice>().lambda().eq(UserDevice::getUserId, userId).eq(UserDevice::getBound, true));
        String imei = dataJsonObj.getString("imei");
        String imsi = dataJsonObj.getString("imsi");
        String oneNetDeviceId;
        Boolean isHost;
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        List<Device> devices;
        Long deviceId;
        if (userDevices == null || userDevices.size() == 0) {
            // Both hardware identifiers are required only when the user has no bound device yet.
            if (StringUtil.isNullOrBlank(imei) || StringUtil.isNullOrBlank(imsi)) {
                channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.INVALID_HARD_INFO, requestTime, responseJsonObj, key, iv).toString()));
                return;
            }
            devices = deviceService.find(new QueryWrapper<Device>().lambda()
                    .eq(Device::getImei, imei)
                    .eq(Device::getImsi, imsi));
            if (devices != null && devices.size() > 0) {
                Device device = devices.get(0);
                deviceId = device.getDeviceId();
                oneNetDeviceId = device.getOneNetDeviceId();
                // The Boolean from bind becomes the host flag, and a null there later produces a
                // FAILED reply.
                isHost = userDeviceService.bind(userId, deviceId);
            } else {
                // IMEIs longer than four characters are cut to at most their first six for the
                // OneNet name: "860123456789012" gives "860123", while "12345" stays whole. The
                // same rule builds deviceName in the reply.
                if (imei.length() > 4) {
                    oneNetDeviceId = oneNetHandler.createDevice(imei.substring(0, Math.min(imei.length(), 6)), imei, imsi);
                } else {
                    oneNetDeviceId = oneNetHandler.createDevice(imei, imei, imsi, 1);
                }
                // A null id means OneNet registration returned no device, so nothing is stored
                // locally.
                if (oneNetDeviceId == null) {
                    channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.FAILED, requestTime, responseJsonObj, key, iv).toString()));
                    return;
                }
                Device device = new Device(oneNetDeviceId, imei, imsi, Clock.systemUTC().instant().toString());
                isHost = deviceService.createAndBind(device, userId);
                // deviceId is read only after createAndBind, which is where the new record gets
                // its id.
                deviceId = device.getDeviceId();
            }
        } else {
            UserDevice userDevice = userDevices.get(0);
            deviceId = userDevice.getDeviceId();
            isHost = userDevice.getIsHost();
            devices = deviceService.find(new QueryWrapper<Device>().lambda()
                    .eq(Device::getDeviceId, deviceId));
            Device device = devices.get(0);
            // The stored IMEI replaces the one from the request, so the Redis entries and the
            // battery read use the bound device.
            imei = device.getImei();
            oneNetDeviceId = device.getOneNetDeviceId();
        }
        if (isHost == null) {
            channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.FAILED, requestTime, responseJsonObj, key, iv).toString()));
            return;
        }
        // Two reverse indexes are written. DEVICE_USER plus the OneNet id holds user ids per IMEI,
        // and USER_DEVICE plus the user id holds OneNet ids per IMEI. Long.parseLong requires the
        // OneNet id to be numeric.
        putInRedis(ops, DEVICE_USER, oneNetDeviceId, userId, imei);
        putInRedis(ops, USER_DEVICE, String.valueOf(userId), Long.parseLong(oneNetDeviceId), imei);
        responseJsonObj.put("deviceId", deviceId);
        responseJsonObj.put("deviceName", imei.length() > 4 ? imei.substring(0, Math.min(imei.length(), 6)) : imei);
        responseJsonObj.put("permissions", new ArrayList<>());
        if (isHost) {
            responseJsonObj.put("permissions", Collections.singleton(PermissionEnum.DEVICE_OPERATION));
        }
        // In the new-device branch devices holds the empty lookup result, so a freshly created
        // device gets no battery read and no status field.
        if (devices != null && devices.size() > 0) {
            log.info(">>>>> READING_BATTERY");
            String batteryJson = oneNetHandler.readResource(imei, OneNetConstant.BATTERY_OBJECT_ID, OneNetConstant.INSTANCE_ID, OneNetConstant.BATTERY_RESOURCE_ID, 5);
            // With no battery response the client first gets a SUCCESS reply without status. After
            // the configured connect timeout in seconds, it gets a second SUCCESS frame carrying
            // only status offline.
            if (batteryJson == null) {
                channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, key, iv).toString()));
                ScheduledThreadPoolHelper.schedule(() -> {
                    JSONObject responseJsonObject = new JSONObject();
                    responseJsonObject.put("status", "offline");
                    channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.SUCCESS, requestTime, responseJsonObject, key, iv).toString()));
                }, config.getConnectDeviceTimeout(), TimeUnit.SECONDS);
                return;
            }
            JSONObject batteryJsonObj = JSON.parseObject(batteryJson);
            Integer successNo = 0;
            // errno 0 marks a successful read, and any other value, including a missing errno,
            // reports offline.
            if (!successNo.equals(batteryJsonObj.getInteger("errno"))) {
                responseJsonObj.put("status", "offline");
            } else {
                responseJsonObj.put("status", "online");
                try {
                    // Battery comes from data[0].res[0].val. If that path is absent or malformed,
                    // the error is logged and the reply stays online without a battery field.
                    Integer battery = ((JSONObject) ((JSONObject) batteryJsonObj.getJSONArray("data").get(0)).getJSONArray("res").get(0)).getInteger("val");
                    responseJsonObj.put("battery", battery);
                } catch (Exception e) {
                    ErrorPrintUtil.printErrorMsg(log, e);
                }
            }
        }
        channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, key, iv).toString()));
    }

    /**
     * Merges longId into the id list stored for imei under keyPrefix plus id, kept as JSON mapping
     * IMEI to ids. For example, stored {"A":[1]} with imei A and longId 2 becomes {"A":[1,2]}, and
     * a repeated 2 leaves it unchanged. The written value holds only this IMEI's entry.
     */
    private void putInRedis(ValueOperations<String, String> ops, String keyPrefix, String id, Long longId, String imei) {
        String idsJson = ops.get(keyPrefix + id);
        Map<String, List<Long>> imei2IdsMap = new HashMap<>();
        // Kept when nothing is stored or the IMEI has no entry, giving a one-element list.
        List<Long> ids = Collections.singletonList(longId);
        if (idsJson != null) {
            JSONArray jsonArray = JSON.parseObject(idsJson).getJSONArray(imei);
            if (jsonArray != null) {
                ids = jsonArray.toJavaList(Long.class);
                if (!ids.contains(longId)) {
                    ids.add(longId);
                }
            }
        }
        imei2IdsMap.put(imei, ids);
        ops.set(keyPrefix + id, JSON.toJSONString(imei2IdsMap));
    }
}
