/*
 * Defines the contract for OneNet push handlers: each one claims a numeric type and handles the
 * push JSON. The interface also gives them a shared way to forward a message to the
 * MQConsumerMsgHandler whose string type matches the message's "type" field.
 */
package com.renvonex.nbiot.smartglass.onenet;

import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.mq.MQConsumerMsgHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface OneNetPushHandler {

    static final Logger log = LoggerFactory.getLogger(OneNetPushHandler.class);

    /**
     * A shared static cache, filled lazily on first send while holding its own lock.
     */
    static final Map<String, MQConsumerMsgHandler> type2MQMsgHandlerMap = new HashMap<>();

    /**
     * Type codes returned by getType: 1 for datapoint pushes, 2 for online/offline pushes.
     */
    static final int dataPointType = 1;
    static final int onOfflineType = 2;

    int getType();

    void handle(JSONObject msgJsonObj);

    default void sendMqMsg(JSONObject mqMsgJsonObj) {
        // Beans are fetched on every call, but the map is filled only while it is still empty and
        // at least one bean exists, so handlers that appear after the first fill are not added.
        Map<String, MQConsumerMsgHandler> beans = SimpleApplicationContextAware.getBeansOfType(MQConsumerMsgHandler.class);
        synchronized (type2MQMsgHandlerMap) {
            if (beans.size() > 0 && type2MQMsgHandlerMap.size() == 0) {
                for (MQConsumerMsgHandler handler : beans.values()) {
                    type2MQMsgHandlerMap.put(handler.getType(), handler);
                }
            }
        }

        // A message whose "type" matches no handler is dropped without a log line; a matching
        // handler receives the JSON as a string.
        MQConsumerMsgHandler handler = type2MQMsgHandlerMap.get(mqMsgJsonObj.getString("type"));
        if (handler != null) {
            handler.handleMessage(mqMsgJsonObj.toString());
        }
    }
}
