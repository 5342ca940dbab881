/*
 * Manages devices through DeviceMapper; createAndBind also writes a user-device binding through
 * UserDeviceMapper. The class is @Transactional, so in createAndBind the device insert and the
 * binding insert share one transaction, and a runtime exception from either rolls both back.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.DeviceMapper;
import com.renvonex.nbiot.smartglass.dao.mapper.UserDeviceMapper;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.service.DeviceService;

import java.time.Clock;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DeviceServiceImpl implements DeviceService {
    @Autowired
    private DeviceMapper deviceMapper;
    @Autowired
    private UserDeviceMapper userDeviceMapper;

    @Override
    public List<Device> find(Wrapper<Device> wrapper) {
        return deviceMapper.selectList(wrapper);
    }

    @Override
    public Device findByIMEI(String IMEI) {
        return deviceMapper.selectOne(
                new QueryWrapper<Device>()
                        .lambda()
                        .eq(Device::getImei, IMEI)
        );
    }

    @Override
    public int create(Device device) {
        return deviceMapper.insert(device);
    }

    @Override
    public Boolean createAndBind(Device device, Long userId) {
        // The binding below reads device.getDeviceId() after this insert, so it relies on the
        // insert having filled in the generated id on the passed object.
        int affect = deviceMapper.insert(device);
        if (affect > 0) {
            // The binding is stamped with the current UTC instant as ISO-8601 text from
            // Instant.toString, together with the three true flags the UserDevice constructor
            // takes.
            UserDevice userDevice = new UserDevice(userId, device.getDeviceId(),
                    true, true, true,
                    Clock.systemUTC().instant().toString());
            affect += userDeviceMapper.insert(userDevice);
        }
        // Success needs both inserts: 1 device row plus 1 binding row gives 2, which is greater
        // than 1. A failed device insert leaves 0 and a binding that inserts nothing leaves 1, and
        // both of those return false.
        return affect > 1;
    }

    @Override
    public int delete(Wrapper<Device> wrapper) {
        return deviceMapper.delete(wrapper);
    }
}
