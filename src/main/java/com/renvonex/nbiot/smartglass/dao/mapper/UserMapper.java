/*
 * Adds to the generic user mapper one update that sets a single user's password by id.
 */
package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.User;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Mapper for the user information.
 * </p>
 */
@Component
@Mapper
public interface UserMapper extends BaseMapper<User> {

    /**
     * Writes the given string as it is and returns the number of changed rows, which is 0 when no
     * user has that id.
     */
    @Update("update smart_glass.user set password = #{password} where user_id = #{userId}")
    int updatePassword(String password, Long userId);
}
