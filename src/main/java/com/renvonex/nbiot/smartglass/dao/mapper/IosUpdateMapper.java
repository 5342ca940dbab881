package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.IosUpdate;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Mapper for the IOS update records.
 * </p>
 */
@Component
@Mapper
public interface IosUpdateMapper extends BaseMapper<IosUpdate> {
}
