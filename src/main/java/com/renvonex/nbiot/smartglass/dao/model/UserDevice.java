/*
 * Lombok data holder linking a user id to a device id with flags.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 用户设备表
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class UserDevice {

    private Long userId;
    private Long deviceId;
    /**
     * Flags are boxed Booleans, so each may be null.
     */
    private Boolean isHost;
    private Boolean canControl;
    /**
     * 是否绑定
     */
    private Boolean bound;

    /**
     * 绑定时间
     */
    private String bindTime;
}
