/*
 * Lombok data holder for one usage record. The all-args constructor takes the fields in
 * declaration order, from userId to leftTimeAfterUsage.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备使用记录，按月分表（device_usage_record_yyyyMM）
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class DeviceUsageRecord {
    private Long userId;
    private Long deviceId;
    /**
     * yyyy-MM-dd
     */
    private String date;
    /**
     * 秒级时间戳
     */
    private Integer time;
    private Integer count;
    private Integer usageLength;
    private Integer leftTimeBeforeUsage;
    private Integer leftTimeAfterUsage;
}
