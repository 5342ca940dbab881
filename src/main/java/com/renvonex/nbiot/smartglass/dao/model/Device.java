/*
 * Lombok data holder for one device. The four-argument constructor fills every field except
 * deviceId.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备信息
 */
@Data
@NoArgsConstructor
public class Device {
    /**
     * 自增主键，插入后回填
     */
    @TableId(type = IdType.AUTO)
    private Long deviceId;

    /**
     * OneNET平台设备ID
     */
    private String oneNetDeviceId;

    private String imei;

    private String imsi;

    private String createTime;

    /**
     * Leaves deviceId null so that the insert lets the database pick it. createTime is kept as a
     * string, so its format is up to the caller.
     */
    public Device(String oneNetDeviceId, String imei, String imsi, String createTime) {
        this.oneNetDeviceId = oneNetDeviceId;
        this.imei = imei;
        this.imsi = imsi;
        this.createTime = createTime;
    }
}
