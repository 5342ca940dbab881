/*
 * Three WebSocket action names, each a kind of notice, with no data.
 */
package com.renvonex.nbiot.smartglass.common;

public enum WebSocketActionEnum {
    ON_OFF_LINE_NOTICE,

    BATTERY_NOTICE,

    TRAIN_STATUS_NOTICE
}
