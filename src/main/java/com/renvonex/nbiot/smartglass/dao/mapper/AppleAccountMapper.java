package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.AppleAccount;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Mapper for the Apple account information.
 * </p>
 */
@Component
@Mapper
public interface AppleAccountMapper extends BaseMapper<AppleAccount> {
}
