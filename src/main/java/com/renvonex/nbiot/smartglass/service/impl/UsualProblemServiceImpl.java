/*
 * Stores and lists UsualProblem entries by passing inserts and wrapper queries straight to the
 * mapper, returning the inserted row count and the matching rows.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.UsualProblemMapper;
import com.renvonex.nbiot.smartglass.dao.model.UsualProblem;
import com.renvonex.nbiot.smartglass.service.UsualProblemService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class UsualProblemServiceImpl implements UsualProblemService {

    @Autowired
    private UsualProblemMapper usualProblemMapper;

    @Override
    public int create(UsualProblem usualProblem) {
        // Returns the number of rows inserted.
        return usualProblemMapper.insert(usualProblem);
    }

    @Override
    public List<UsualProblem> find(Wrapper<UsualProblem> wrapper) {
        // An empty wrapper condition lists every row.
        return usualProblemMapper.selectList(wrapper);
    }
}
