/*
 * Declares listing WeChat user records by a MyBatis-Plus wrapper and inserting one, which returns
 * an affected-row count.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.WechatUser;

import java.util.List;

public interface WechatUserService {
    List<WechatUser> find(Wrapper<WechatUser> wrapper);

    int create(WechatUser wechatUser);
}
