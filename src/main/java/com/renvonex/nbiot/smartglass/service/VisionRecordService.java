/*
 * Declares vision record operations: wrapper queries, insert, the latest record for a user, and a
 * per-user list combining vision and trained time.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.VisionRecord;

import java.util.List;

public interface VisionRecordService {
    List<VisionRecord> find(Wrapper<VisionRecord> wrapper);

    VisionRecord findLatestByUserId(Long userId);

    int create(VisionRecord visionRecord);

    List<VisionRecord> findVisionAndTrainedTime(Long userId);
}
