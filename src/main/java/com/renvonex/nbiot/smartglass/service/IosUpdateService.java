/*
 * Declares listing iOS update records that match a MyBatis-Plus query wrapper.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.IosUpdate;

import java.util.List;

public interface IosUpdateService {
    List<IosUpdate> find(Wrapper<IosUpdate> wrapper);
}
