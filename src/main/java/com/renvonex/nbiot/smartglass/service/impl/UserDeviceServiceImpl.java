/*
 * Manages the link rows between users and devices: binding creates or reactivates a row, unbinding
 * clears its bound flag, and changeControlUser moves the control right among the bound users of
 * one device. Host lookup and the user list with names are delegated to custom mapper queries.
 * Rows are matched by the pair of user id and device id.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.UserDeviceMapper;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.service.UserDeviceService;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;

import java.time.Clock;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs in a Spring transaction; errors caught and logged here do not roll it
 * back.
 */
@Service
@Transactional
public class UserDeviceServiceImpl implements UserDeviceService {

    private static final Logger log = LoggerFactory.getLogger(UserDeviceServiceImpl.class);

    @Autowired
    private UserDeviceMapper userDeviceMapper;

    @Override
    public List<UserDevice> find(Wrapper<UserDevice> wrapper) {
        return userDeviceMapper.selectList(wrapper);
    }

    @Override
    public Boolean bind(Long userId, Long deviceId) {
        // Passing null leaves an existing row's host flag unchanged and makes a new row a
        // non-host.
        return bind(userId, deviceId, null);
    }

    @Override
    public Boolean bind(Long userId, Long deviceId, Boolean isHost) {
        // null return means action failed
        UserDevice userDevice = userDeviceMapper.selectOne(
                new QueryWrapper<UserDevice>().lambda()
                        .eq(UserDevice::getUserId, userId)
                        .eq(UserDevice::getDeviceId, deviceId)
        );
        try {
            // Results: false after inserting a new row, the row's host flag after reactivating an
            // existing one, null if a write throws. The selectOne above is outside the try, so a
            // lookup error propagates instead of returning null.
            if (userDevice == null) {
                if (isHost == null) {
                    isHost = false;
                }
                // The bind time is the current UTC instant as ISO-8601 text.
                userDeviceMapper.insert(new UserDevice(
                        userId,
                        deviceId,
                        isHost,
                        false,
                        true,
                        Clock.systemUTC().instant().toString()));
                return false;
            } else {
                // A null isHost keeps the stored host flag.
                if (isHost != null) {
                    userDevice.setIsHost(isHost);
                }
                userDevice.setBound(true);
                userDevice.setBindTime(Clock.systemUTC().instant().toString());
                userDeviceMapper.update(userDevice,
                        new QueryWrapper<UserDevice>().lambda()
                                .eq(UserDevice::getUserId, userId)
                                .eq(UserDevice::getDeviceId, deviceId)
                );
                // This is the flag just written, or the stored one if isHost was null.
                return userDevice.getIsHost();
            }
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        return null;
    }

    @Override
    public Boolean unbind(Long userId, Long deviceId) {
        // Only the bound flag is set on the update entity.
        UserDevice userDevice = new UserDevice();
        userDevice.setBound(false);
        try {
            userDeviceMapper.update(userDevice,
                    new QueryWrapper<UserDevice>().lambda()
                            .eq(UserDevice::getUserId, userId)
                            .eq(UserDevice::getDeviceId, deviceId)
            );
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return false;
        }
        // The affected row count is not checked, so true only means the update did not throw.
        return true;
    }

    @Override
    public Long findHost(Long userId) {
        return userDeviceMapper.findHost(userId);
    }

    @Override
    public List<User> findUsersWithName(Long deviceId) {
        return userDeviceMapper.findUsersWithName(deviceId);
    }

    @Override
    public int changeControlUser(Long userId, Long deviceId) {
        // Two steps in one transaction: first every bound row of the device loses control, then
        // the given user's row gets it back if that user is bound.
        UserDevice userDevice = new UserDevice();
        userDevice.setCanControl(false);
        try {
            int affect = userDeviceMapper.update(userDevice, new QueryWrapper<UserDevice>().lambda()
                    .eq(UserDevice::getDeviceId, deviceId)
                    .eq(UserDevice::getBound, true)
            );

            // If the device has no bound row, the second step is skipped and 0 is returned.
            if (affect > 0) {
                userDevice.setCanControl(true);
                affect += userDeviceMapper.update(userDevice, new QueryWrapper<UserDevice>().lambda()
                        .eq(UserDevice::getUserId, userId)
                        .eq(UserDevice::getDeviceId, deviceId)
                        .eq(UserDevice::getBound, true)
                );
            }
            // The sum of both counts, for example three bound users including this one gives 3 + 1
            // = 4.
            return affect;
        } catch (Exception e) {
            // Any error is logged and reported as 0.
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        return 0;
    }
}
