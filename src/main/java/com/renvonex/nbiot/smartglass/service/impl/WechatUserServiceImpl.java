/*
 * Lists and inserts WechatUser rows by handing wrappers and entities directly to the mapper, with
 * no checks or transformation of its own.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.WechatUserMapper;
import com.renvonex.nbiot.smartglass.dao.model.WechatUser;
import com.renvonex.nbiot.smartglass.service.WechatUserService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class WechatUserServiceImpl implements WechatUserService {

    @Autowired
    private WechatUserMapper wechatUserMapper;

    @Override
    public List<WechatUser> find(Wrapper<WechatUser> wrapper) {
        return wechatUserMapper.selectList(wrapper);
    }

    @Override
    public int create(WechatUser wechatUser) {
        // Returns the inserted row count; nothing is looked up before inserting.
        return wechatUserMapper.insert(wechatUser);
    }
}
