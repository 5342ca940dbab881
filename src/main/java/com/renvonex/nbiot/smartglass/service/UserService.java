/*
 * Declares user persistence: wrapper-driven list, update and delete, lookup by phone, insert, and
 * a password update for one user id.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.User;

import java.util.List;

public interface UserService {
    List<User> find(Wrapper<User> wrapper);

    User findByPhone(String phone);

    int create(User user);

    int update(User user, Wrapper<User> wrapper);

    int updatePassword(String password, Long userId);

    int delete(Wrapper<User> wrapper);
}
