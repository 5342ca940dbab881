/*
 * Lists iOS update records by passing the caller's MyBatis-Plus wrapper straight to
 * IosUpdateMapper.selectList. The class-level annotation runs this inside a Spring transaction,
 * and a null wrapper selects every row.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.IosUpdateMapper;
import com.renvonex.nbiot.smartglass.dao.model.IosUpdate;
import com.renvonex.nbiot.smartglass.service.IosUpdateService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class IosUpdateServiceImpl implements IosUpdateService {
    @Autowired
    private IosUpdateMapper iosUpdateMapper;

    @Override
    public List<IosUpdate> find(Wrapper<IosUpdate> wrapper) {
        return iosUpdateMapper.selectList(wrapper);
    }
}
