/*
 * Adds two per-user reads to the generic purchase_record mapper: the total purchased length and
 * the time left after the latest purchase.
 */
package com.renvonex.nbiot.smartglass.dao.mapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.PurchaseRecord;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Select;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Purchase Record Mapper
 * </p>
 */
@Component
@Mapper
public interface PurchaseRecordMapper extends BaseMapper<PurchaseRecord> {

    /**
     * SQL sum yields null, not 0, when the user has no purchase rows.
     */
    @Select("SELECT sum(purchase_length) from smart_glass.purchase_record where user_id = #{userId}")
    Long findTotalLength(Long userId);

    /**
     * Picks left_time_after_purchase from the row whose time equals the user's latest purchase
     * time.
     */
    @Select("SELECT left_time_after_purchase from smart_glass.purchase_record where `time` = (SELECT max(`time`) from smart_glass.purchase_record where user_id = #{userId})")
    Integer findLeftTime(Long userId);
}
