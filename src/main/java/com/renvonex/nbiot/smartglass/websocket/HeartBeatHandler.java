/*
 * Answers a HEART_BEAT frame by echoing the request's action as reply and its heart value inside a
 * nested data object, with SUCCESS and the original requestTime.
 */
package com.renvonex.nbiot.smartglass.websocket;

import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.springframework.stereotype.Component;

@Component
public class HeartBeatHandler implements TextFrameHandler {

    @Override
    public String getAction() {
        return HEART_BEAT;
    }

    @Override
    public void handle(Channel channel, JSONObject reqJsonObj, Long userId, String key, String iv) {
        JSONObject dataJsonObj = reqJsonObj.getJSONObject("data");
        JSONObject responseJsonObj = new JSONObject();
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("reply", dataJsonObj.get("action"));
        jsonObj.put("heart", dataJsonObj.get("heart"));
        responseJsonObj.put("data", jsonObj);
        // This Result is built with the constructor that takes no key and iv, unlike the other
        // handlers, which pass both.
        channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.SUCCESS, reqJsonObj.getString("requestTime"), responseJsonObj).toString()));
    }
}
