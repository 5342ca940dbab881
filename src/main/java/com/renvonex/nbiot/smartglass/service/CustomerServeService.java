/*
 * Declares inserting customer-serve records, which returns an affected-row count, and listing them
 * by a MyBatis-Plus query wrapper.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.CustomerServe;

import java.util.List;

public interface CustomerServeService {
    int create(CustomerServe customerServe);

    List<CustomerServe> find(Wrapper<CustomerServe> wrapper);
}
