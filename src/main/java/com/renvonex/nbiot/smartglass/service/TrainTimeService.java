/*
 * Declares training-time record operations: wrapper queries and updates, lookup by user id,
 * insert, and a combined update that also records a usage detail JSON object for one user and
 * device.
 */
package com.renvonex.nbiot.smartglass.service;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.TrainTime;

import java.util.List;

public interface TrainTimeService {
    List<TrainTime> find(Wrapper<TrainTime> wrapper);

    TrainTime findByUserId(Long userId);

    int create(TrainTime trainTime);

    int update(TrainTime trainTime, Wrapper<TrainTime> wrapper);

    boolean updateAndInsertUsageDetail(Long userId, Long deviceId, JSONObject usageDetail);
}
