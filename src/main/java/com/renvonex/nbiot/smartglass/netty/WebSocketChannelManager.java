/*
 * Static registry that the WebSocket frame handler writes to after a token passes and that is
 * cleared when a channel goes inactive.
 */
package com.renvonex.nbiot.smartglass.netty;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * WebSocket连接管理：用户ID与连接的对应关系，以及连接上最近一次请求的 userId::requestTime::iv
 */
public class WebSocketChannelManager {

    private static final Map<String, Channel> userId2ChannelMap = new ConcurrentHashMap<>();

    private static final AttributeKey<String> USER_ID_DECRYPT_IV = AttributeKey.valueOf("USER_ID_DECRYPT_IV");

    public static void addChannel(String userId, String requestTime, String decryptIV, Channel channel) {
        channel.attr(USER_ID_DECRYPT_IV).set(userId + "::" + requestTime + "::" + decryptIV);
        // A second connection for the same user replaces the first in the map. The first channel
        // stays open but getChannel no longer returns it.
        userId2ChannelMap.put(userId, channel);
    }

    public static Channel getChannel(String userId) {
        return userId2ChannelMap.get(userId);
    }

    public static String getUserIdDecryptIV(Channel channel) {
        return channel.attr(USER_ID_DECRYPT_IV).get();
    }

    public static void removeChannel(Channel channel) {
        String userIdDecryptIV = getUserIdDecryptIV(channel);
        if (userIdDecryptIV != null) {
            // The two-argument remove deletes only if the map still points at this channel, so
            // closing an older connection leaves a newer one in place. For example, "7::123::iv"
            // splits to the user id "7".
            userId2ChannelMap.remove(userIdDecryptIV.split("::")[0], channel);
        }
    }
}
