/*
 * Declares device persistence: wrapper queries and deletes, lookup by IMEI, a plain insert, and an
 * insert that also binds the new device to a user.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.Device;

import java.util.List;

public interface DeviceService {
    List<Device> find(Wrapper<Device> wrapper);

    Device findByIMEI(String IMEI);

    int create(Device device);

    Boolean createAndBind(Device device, Long userId);

    int delete(Wrapper<Device> wrapper);
}
