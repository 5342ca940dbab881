/*
 * Stores purchase records and keeps each user's remaining time in the TrainTime row in step with
 * them. createAndUpdateTotal reads the TrainTime row and stamps the purchase with the remaining
 * time before and after. It then inserts the purchase and inserts or updates TrainTime, all in one
 * transaction from the class-level annotation. Total and remaining-time queries go directly to
 * PurchaseRecordMapper.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.PurchaseRecordMapper;
import com.renvonex.nbiot.smartglass.dao.mapper.TrainTimeMapper;
import com.renvonex.nbiot.smartglass.dao.model.PurchaseRecord;
import com.renvonex.nbiot.smartglass.dao.model.TrainTime;
import com.renvonex.nbiot.smartglass.service.PurchaseRecordService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class PurchaseRecordServiceImpl implements PurchaseRecordService {
    @Autowired
    private PurchaseRecordMapper purchaseRecordMapper;
    @Autowired
    private TrainTimeMapper trainTimeMapper;


    @Override
    public int create(PurchaseRecord purchaseRecord) {
        return purchaseRecordMapper.insert(purchaseRecord);
    }

    @Override
    public int createAndUpdateTotal(PurchaseRecord purchaseRecord) {
        Long userId = purchaseRecord.getUserId();
        Integer purchaseLength = purchaseRecord.getPurchaseLength();

        // Looks up TrainTime by primary key, using the user id as the key value.
        TrainTime trainTime = trainTimeMapper.selectById(userId);
        // A user with no TrainTime row starts from 0, e.g. buying 60 gives before 0 and after 60.
        // Otherwise before is the stored left time, e.g. 30 stored plus 60 gives after 90.
        if (trainTime == null) {
            purchaseRecord.setLeftTimeBeforePurchase(0);
            purchaseRecord.setLeftTimeAfterPurchase(purchaseLength);
        } else {
            purchaseRecord.setLeftTimeBeforePurchase(trainTime.getLeftTime());
            purchaseRecord.setLeftTimeAfterPurchase(trainTime.getLeftTime() + purchaseLength);
        }
        int affect = create(purchaseRecord);
        // If the purchase insert changed no rows, TrainTime is left untouched and 0 is returned.
        if (affect == 0) {
            return 0;
        }
        if (trainTime == null) {
            // A first purchase creates the TrainTime row with purchaseLength among its values, so
            // full success returns 2: one purchase row plus one TrainTime row.
            affect += trainTimeMapper.insert(new TrainTime(userId, 0, purchaseLength, 0));
            return affect;
        }

        // Adds the purchase to the stored remaining time and writes it to the row whose userId
        // matches, so full success again returns 2.
        trainTime.setLeftTime(trainTime.getLeftTime() + purchaseLength);
        affect += trainTimeMapper.update(trainTime, new QueryWrapper<TrainTime>().lambda()
                .eq(TrainTime::getUserId, userId));
        return affect;
    }

    @Override
    public List<PurchaseRecord> find(Wrapper<PurchaseRecord> wrapper) {
        return purchaseRecordMapper.selectList(wrapper);
    }

    @Override
    public Long findTotalLength(Long userId) {
        return purchaseRecordMapper.findTotalLength(userId);
    }

    @Override
    public Integer findLeftTime(Long userId) {
        return purchaseRecordMapper.findLeftTime(userId);
    }
}
