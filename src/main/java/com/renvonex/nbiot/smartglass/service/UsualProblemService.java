/*
 * Declares inserting usual-problem records, which returns an affected-row count, and listing them
 * by a MyBatis-Plus wrapper.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.UsualProblem;

import java.util.List;

public interface UsualProblemService {
    int create(UsualProblem usualProblem);

    List<UsualProblem> find(Wrapper<UsualProblem> wrapper);
}
