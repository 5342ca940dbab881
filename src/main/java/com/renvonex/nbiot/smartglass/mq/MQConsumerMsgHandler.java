/*
 * Contract for queue message handlers. Each handler declares the message type it serves, which
 * MQConfiguration uses as its dispatch key, and receives the raw message text. The shared
 * writeChannelMsg pushes a JSON payload to the given users' WebSocket channels.
 */
package com.renvonex.nbiot.smartglass.mq;

import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;
import com.renvonex.nbiot.smartglass.netty.WebSocketChannelManager;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.List;

public interface MQConsumerMsgHandler {
    String DEVICE_ONLINE = "DEVICE_ONLINE";
    String BATTERY_NOTICE = "BATTERY_NOTICE";
    String TRAIN_STATUS_NOTICE= "TRAIN_STATUS_NOTICE";
    String USAGE_LENGTH_NOTICE = "USAGE_LENGTH_NOTICE";


    String getType();

    void handleMessage(String message);

    default void writeChannelMsg(JSONObject responseJsonObj, List<Long> userIds) {
        // Ids are read as Object and turned into strings, so numbers that fastjson parsed as
        // Integer or Long both work. Users with no channel or no stored string are skipped.
        for (Object userId : userIds) {
            Channel channel = WebSocketChannelManager.getChannel(String.valueOf(userId));
            if (channel == null) {
                continue;
            }
            String userIdDecryptIV = WebSocketChannelManager.getUserIdDecryptIV(channel);
            if (userIdDecryptIV == null) {
                continue;
            }
            // The stored string needs at least three "::"-separated parts. The second is used as
            // the request time and the third as the decrypt IV.
            String[] array = userIdDecryptIV.split("::");
            String requestTime = array[1];
            String decryptIV = array[2];
            channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.SUCCESS, responseJsonObj, requestTime, decryptIV).toString()));
        }
    }
}
