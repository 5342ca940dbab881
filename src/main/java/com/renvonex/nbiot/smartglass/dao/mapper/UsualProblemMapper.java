package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.UsualProblem;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Usual Problem Mapper
 * </p>
 */
@Component
@Mapper
public interface UsualProblemMapper extends BaseMapper<UsualProblem> {
}
