/*
 * Thin user data access over the mapper: generic query, insert, update and delete by wrapper, a
 * lookup by phone, and a password update through a custom mapper statement. Every method returns
 * the mapper's result unchanged, row counts for the generic writes.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.UserMapper;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.service.UserService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UserServiceImpl implements UserService {

    @Autowired
    private UserMapper userMapper;

    @Override
    public List<User> find(Wrapper<User> wrapper) {
        return userMapper.selectList(wrapper);
    }

    @Override
    public User findByPhone(String phone) {
        // selectOne expects at most one user per phone and gives null when none matches.
        return userMapper.selectOne(new QueryWrapper<User>().lambda()
                .eq(User::getPhone, phone));
    }

    @Override
    public int create(User user) {
        return userMapper.insert(user);
    }

    @Override
    public int update(User user, Wrapper<User> wrapper) {
        return userMapper.update(user, wrapper);
    }

    @Override
    public int updatePassword(String password, Long userId) {
        // Delegates to a custom mapper statement keyed by user id and returns its int result as
        // is.
        return userMapper.updatePassword(password, userId);
    }

    @Override
    public int delete(Wrapper<User> wrapper) {
        return userMapper.delete(wrapper);
    }
}
