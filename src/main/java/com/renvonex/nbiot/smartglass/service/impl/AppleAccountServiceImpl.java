/*
 * Implements Apple account persistence by passing each call straight to the MyBatis-Plus
 * AppleAccountMapper. Because of the class-level @Transactional, each public method runs inside a
 * Spring transaction. The counts returned by create, update and delete are the mapper's
 * affected-row counts.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.AppleAccountMapper;
import com.renvonex.nbiot.smartglass.dao.model.AppleAccount;
import com.renvonex.nbiot.smartglass.service.AppleAccountService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AppleAccountServiceImpl implements AppleAccountService {

    @Autowired
    private AppleAccountMapper appleAccountMapper;

    @Override
    public List<AppleAccount> find(Wrapper<AppleAccount> wrapper) {
        return appleAccountMapper.selectList(wrapper);
    }

    @Override
    public AppleAccount findByAppleUserId(String appleUserId) {
        // selectOne returns null when no row has this Apple user id and throws when more than one
        // does, so the lookup depends on the id being unique in the table.
        return appleAccountMapper.selectOne(
                new QueryWrapper<AppleAccount>()
                        .lambda()
                        .eq(AppleAccount::getAppleUserId, appleUserId)
        );
    }

    @Override
    public int create(AppleAccount appleAccount) {
        return appleAccountMapper.insert(appleAccount);
    }

    @Override
    public int update(AppleAccount appleAccount, Wrapper<AppleAccount> wrapper) {
        // Writes appleAccount's fields to every row the wrapper matches and returns how many rows
        // changed; 0 means nothing matched.
        return appleAccountMapper.update(appleAccount, wrapper);
    }

    @Override
    public int delete(Wrapper<AppleAccount> wrapper) {
        // Every row matching the wrapper is removed in the same transaction, and the returned
        // count tells the caller how many.
        return appleAccountMapper.delete(wrapper);
    }
}
