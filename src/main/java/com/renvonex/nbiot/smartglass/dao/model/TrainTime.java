/*
 * Lombok data holder of a user's used time, left time and reward points.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.TableId;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 训练时长等信息
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class TrainTime {
    /**
     * MyBatis-Plus primary key, but fastjson skips it when serializing.
     */
    @TableId
    @JSONField(serialize = false)
    private Long userId;

    private Integer usedTime;
    private Integer leftTime;

    private Integer rewardPoints;
}
