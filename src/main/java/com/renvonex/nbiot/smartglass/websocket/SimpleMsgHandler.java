/*
 * Answers a BASE_REQUEST frame with a fixed server greeting, echoing the request's action as reply
 * and its requestTime, with SUCCESS and the caller's key and iv.
 */
package com.renvonex.nbiot.smartglass.websocket;

import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SimpleMsgHandler implements TextFrameHandler {
    private static final Logger log = LoggerFactory.getLogger(SimpleMsgHandler.class);

    @Override
    public String getAction() {
        return BASE_REQUEST;
    }

    @Override
    public void handle(Channel channel, JSONObject reqJsonObj, Long userId, String key, String iv) {
        JSONObject responseJsonObj = new JSONObject();
        // The data object is required: when it is absent, getJSONObject returns null and this line
        // throws before any reply is written.
        responseJsonObj.put("reply", reqJsonObj.getJSONObject("data").get("action"));
        responseJsonObj.put("message", "I'm netty websocket server");
        channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.SUCCESS, reqJsonObj.getString("requestTime"), responseJsonObj, key, iv).toString()));
    }
}
