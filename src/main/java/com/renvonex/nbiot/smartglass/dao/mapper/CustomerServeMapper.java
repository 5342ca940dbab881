package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.CustomerServe;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Customer Serve Mapper
 * </p>
 */
@Component
@Mapper
public interface CustomerServeMapper extends BaseMapper<CustomerServe> {
}
