/*
 * Answers sharing questions through user_device: which user is host of the device a user is bound
 * to, and who is bound to a device.
 */
package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;

import java.util.List;

import org.apache.ibatis.annotations.Select;

/**
 * <p>
 * Mapper for the relationships between the user and the device.
 * </p>
 */
public interface UserDeviceMapper extends BaseMapper<UserDevice> {

    /**
     * Resolves the device the user is bound to, then the user flagged is_host on that device. The
     * result is null when no row matches.
     */
    @Select("SELECT user_id from smart_glass.user_device where is_host = 1 and device_id = (select device_id from smart_glass.user_device where user_id = #{userId} and bound = 1)")
    Long findHost(Long userId);

    /**
     * Only nick_name and phone are filled in each returned User.
     */
    @Select("SELECT nick_name, phone from smart_glass.user where user_id in (select user_id from smart_glass.user_device where device_id = #{deviceId} and bound = 1)")
    List<User> findUsersWithName(Long deviceId);
}
