package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;

import java.util.List;

/**
 * Binds users to devices; one bound user per device may be the host.
 */
public interface UserDeviceService {
    List<UserDevice> find(Wrapper<UserDevice> wrapper);

    Boolean bind(Long userId, Long deviceId);

    /**
     * Lets the caller choose whether the new binding is the host.
     */
    Boolean bind(Long userId, Long deviceId, Boolean isHost);

    Boolean unbind(Long userId, Long deviceId);

    /**
     * Returns the id of the host user of the device the given user is bound to.
     */
    Long findHost(Long userId);

    List<User> findUsersWithName(Long deviceId);

    /**
     * 改变主控者
     *
     * @param userId   即将成为主控者的用户的id
     * @param deviceId 被控制的设备的id
     */
    int changeControlUser(Long userId, Long deviceId);
}
