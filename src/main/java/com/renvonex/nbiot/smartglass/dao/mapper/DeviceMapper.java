package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.Device;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Mapper for the device information.
 * </p>
 */
@Component
@Mapper
public interface DeviceMapper extends BaseMapper<Device> {
}
