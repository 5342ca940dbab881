/*
 * Handles a SEND_COMMAND frame. It checks the requested command against the names start, stop and
 * reset, finds the user's first bound device, and forwards the command to OneNet with that
 * device's IMEI. An invalid command gets an INVALID_PARAM_VALUE reply that names the "command"
 * field. A valid command gets no reply frame from this method, whether or not a device is found.
 */
package com.renvonex.nbiot.smartglass.websocket;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.onenet.OneNetConstant;
import com.renvonex.nbiot.smartglass.onenet.OneNetHandler;
import com.renvonex.nbiot.smartglass.service.DeviceService;
import com.renvonex.nbiot.smartglass.service.UserDeviceService;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class CommandFrameHandler implements TextFrameHandler {
    private static final Logger log = LoggerFactory.getLogger(CommandFrameHandler.class);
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

    /**
     * The constant names are the exact strings a client must send, and getAll compares their
     * toString values, so matching is case-sensitive: "Start" is rejected.
     */
    private enum CommandEnum {
        start, stop, reset;

        public static List<String> getAll() {
            List<String> list = new ArrayList<>();
            list.add(start.toString());
            list.add(stop.toString());
            list.add(reset.toString());
            return list;
        }
    }

    @Override
    public String getAction() {
        return SEND_COMMAND;
    }

    @Override
    public void handle(Channel channel, JSONObject reqJsonObj, Long userId, String key, String iv) {
        String requestTime = reqJsonObj.getString("requestTime");
        JSONObject dataJsonObj = reqJsonObj.getJSONObject("data");
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String command = dataJsonObj.getString("command");
        // A missing command reads as null, which the list does not contain, so it takes the same
        // invalid-value path.
        if (!CommandEnum.getAll().contains(command)) {
            responseJsonObj.put("invalidValueParams", Collections.singletonList("command"));
            channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.INVALID_PARAM_VALUE, requestTime, responseJsonObj, key, iv).toString()));
            return;
        }
        // Only rows with bound set to true count, and when several match, only the first one
        // returned is used.
        List<UserDevice> userDevices = userDeviceService.find(new QueryWrapper<UserDevice>().lambda()
                .eq(UserDevice::getUserId, userId)
                .eq(UserDevice::getBound, true));
        // With no bound device the request ends after logging, and the client receives no frame.
        if (userDevices == null || userDevices.size() == 0) {
            log.info(">>>>> NON_BOUND_DEVICE_FOUND, USER_ID: [{}]", userId);
            return;
        }
        List<Device> devices = deviceService.find(new QueryWrapper<Device>().lambda()
                .eq(Device::getDeviceId, userDevices.get(0).getDeviceId()));
        Device device = devices.get(0);
        String imei = device.getImei();
        // The command string is written unchanged to the command resource of the object and
        // instance fixed in OneNetConstant, and the result of execute is not inspected.
        oneNetHandler.execute(imei, OneNetConstant.OBJECT_ID, OneNetConstant.INSTANCE_ID, OneNetConstant.COMMAND_RESOURCE_ID, command, null);
    }
}
