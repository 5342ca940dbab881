package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.WechatUser;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Mapper for the Wechat user information.
 * </p>
 */
@Component
@Mapper
public interface WechatUserMapper extends BaseMapper<WechatUser> {
}
