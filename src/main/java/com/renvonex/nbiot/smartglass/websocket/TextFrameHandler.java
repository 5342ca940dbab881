/*
 * Contract for handlers of client text frames, each keyed by one action name.
 */
package com.renvonex.nbiot.smartglass.websocket;

import com.alibaba.fastjson.JSONObject;

import io.netty.channel.Channel;

public interface TextFrameHandler {
    String HEART_BEAT = "HEART_BEAT";
    String BASE_REQUEST = "BASE_REQUEST";
    String CONNECT_DEVICE = "CONNECT_DEVICE";
    String SEND_COMMAND = "SEND_COMMAND";

    /**
     * Returns one of the constants above, naming the requests this handler serves.
     */
    String getAction();

    void handle(Channel channel, JSONObject reqJsonObj, Long userId, String key, String iv);
}
