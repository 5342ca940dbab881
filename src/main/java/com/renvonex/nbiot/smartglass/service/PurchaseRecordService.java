/*
 * Declares purchase record persistence: a plain insert, an insert that also adjusts the user's
 * stored remaining time, wrapper queries, and per-user lookups of total purchased length and
 * remaining time.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.PurchaseRecord;

import java.util.List;

public interface PurchaseRecordService {
    int create(PurchaseRecord purchaseRecord);

    int createAndUpdateTotal(PurchaseRecord purchaseRecord);

    List<PurchaseRecord> find(Wrapper<PurchaseRecord> wrapper);

    Long findTotalLength(Long userId);

    Integer findLeftTime(Long userId);
}
