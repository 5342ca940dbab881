package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.TrainTime;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Train Time Mapper
 * </p>
 */
@Component
@Mapper
public interface TrainTimeMapper extends BaseMapper<TrainTime> {
}
