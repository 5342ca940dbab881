/*
 * Read and insert access to VisionRecord rows through the mapper; the latest-record lookup and the
 * combined vision and trained-time query are custom mapper statements whose filtering is defined
 * there, not in this class.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.VisionRecordMapper;
import com.renvonex.nbiot.smartglass.dao.model.VisionRecord;
import com.renvonex.nbiot.smartglass.service.VisionRecordService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class VisionRecordServiceImpl implements VisionRecordService {

    @Autowired
    private VisionRecordMapper visionRecordMapper;

    @Override
    public List<VisionRecord> find(Wrapper<VisionRecord> wrapper) {
        return visionRecordMapper.selectList(wrapper);
    }

    @Override
    public VisionRecord findLatestByUserId(Long userId) {
        // Returns whatever single record the mapper query selects for the user; the ordering lives
        // in that query.
        return visionRecordMapper.findLatestByUserId(userId);
    }

    @Override
    public int create(VisionRecord visionRecord) {
        return visionRecordMapper.insert(visionRecord);
    }

    @Override
    public List<VisionRecord> findVisionAndTrainedTime(Long hostUserId) {
        // Keyed by the host user id rather than by a device.
        return visionRecordMapper.findVisionAndTrainedTime(hostUserId);
    }
}
