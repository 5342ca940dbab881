/*
 * Implements customer-serve persistence as thin pass-throughs to CustomerServeMapper. The
 * class-level annotation wraps each public method in a Spring transaction.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.CustomerServeMapper;
import com.renvonex.nbiot.smartglass.dao.model.CustomerServe;
import com.renvonex.nbiot.smartglass.service.CustomerServeService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class CustomerServeServiceImpl implements CustomerServeService {
    @Autowired
    private CustomerServeMapper customerServeMapper;

    @Override
    public int create(CustomerServe customerServe) {
        // Returns the mapper's affected-row count, so 1 means the record was inserted and 0 means
        // it was not.
        return customerServeMapper.insert(customerServe);
    }

    @Override
    public List<CustomerServe> find(Wrapper<CustomerServe> wrapper) {
        // A null wrapper applies no conditions, so every customer-serve row is returned.
        return customerServeMapper.selectList(wrapper);
    }
}
