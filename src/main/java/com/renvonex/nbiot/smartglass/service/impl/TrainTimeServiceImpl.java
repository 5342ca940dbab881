/*
 * Keeps each user's training time account in step with the cumulative usage a device reports, and
 * stores the per-day usage breakdown. updateAndInsertUsageDetail loads or creates the user's
 * TrainTime row, takes the remaining time from it or from the purchase records, deducts only the
 * usage added since the last report, and recomputes reward points from the total. It then
 * collapses the reported list to one entry per calendar day and groups the days by monthly table.
 * It sorts them against the records already stored and hands the groups to the usage record
 * service in one batch call. The other methods pass straight through to the mapper.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.TrainTimeMapper;
import com.renvonex.nbiot.smartglass.dao.model.DeviceUsageRecord;
import com.renvonex.nbiot.smartglass.dao.model.TrainTime;
import com.renvonex.nbiot.smartglass.service.DeviceUsageRecordService;
import com.renvonex.nbiot.smartglass.service.PurchaseRecordService;
import com.renvonex.nbiot.smartglass.service.TrainTimeService;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.interceptor.TransactionAspectSupport;

/**
 * Every public method runs in a Spring transaction when called through the bean; exceptions caught
 * inside a method do not roll it back by themselves, so a failure path that must undo earlier
 * writes has to mark the transaction rollback-only.
 */
@Service
@Transactional
public class TrainTimeServiceImpl implements TrainTimeService {

    private static final Logger log = LoggerFactory.getLogger(TrainTimeServiceImpl.class);

    @Autowired
    private TrainTimeMapper trainTimeMapper;
    /**
     * Consulted only when the user has no stored left time, to derive it from the purchase
     * records.
     */
    @Autowired
    private PurchaseRecordService purchaseRecordService;
    /**
     * Reads the per-day records already stored and receives the batched writes.
     */
    @Autowired
    private DeviceUsageRecordService deviceUsageRecordService;

    @Override
    public List<TrainTime> find(Wrapper<TrainTime> wrapper) {
        return trainTimeMapper.selectList(wrapper);
    }

    @Override
    public TrainTime findByUserId(Long userId) {
        // selectOne expects at most one TrainTime row per user; null means the user has none yet.
        return trainTimeMapper.selectOne(new QueryWrapper<TrainTime>().lambda()
                .eq(TrainTime::getUserId, userId));
    }

    @Override
    public int create(TrainTime trainTime) {
        return trainTimeMapper.insert(trainTime);
    }

    @Override
    public int update(TrainTime trainTime, Wrapper<TrainTime> wrapper) {
        return trainTimeMapper.update(trainTime, wrapper);
    }

    @Override
    public boolean updateAndInsertUsageDetail(Long userId, Long deviceId, JSONObject usageJsonObj) {
        // Returns false when no remaining time can be found or a write fails, and true both after
        // a full save and when the report is skipped as unchanged or lower. The total field is
        // treated as the device's cumulative usage, not as a delta.
        TrainTime trainTime = findByUserId(userId);
        Integer total = usageJsonObj.getInteger("total");

        // check if need to handle total usage length check
        Integer left = null;
        if (trainTime != null) {
            // A repeated report of the same total changes nothing, so the rows are left as they
            // are.
            if (trainTime.getUsedTime().equals(total)) {
                log.info(">>>>> THE_SAME_USAGE_LENGTH");
                return true;
            }

            // A total below the stored used time would add time back, so such reports are dropped.
            if (trainTime.getUsedTime() > total) {
                log.info(">>>>> USUALLY_NOT_HAPPEN");
                return true;
            }
            // May still be null here, which sends the code to the purchase-record fallback.
            left = trainTime.getLeftTime();
        }

        // fall back to the left time from the purchase records
        if (left == null) {
            try {
                // A lookup failure is only logged; left stays null and the method returns false
                // without writing anything.
                left = purchaseRecordService.findLeftTime(userId);
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            }
            if (left == null) {
                return false;
            }
        }

        // calculate reward points
        int rewardPoints = BigDecimal.valueOf(total / 6.0).setScale(0, RoundingMode.HALF_UP).intValue();

        // insert if there is no trainTime record of this user
        if (trainTime == null) {
            // A new row is inserted first so that the shared update below has a row to match.
            trainTime = new TrainTime();
            trainTime.setUserId(userId);
            // the new row starts from no usage, so the update below deducts the whole total
            trainTime.setUsedTime(0);
            // Seeded with the left time taken from the purchase records.
            trainTime.setLeftTime(left);
            trainTime.setRewardPoints(rewardPoints);
            int affect;
            try {
                affect = trainTimeMapper.insert(trainTime);
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
                return false;
            }
            // Zero inserted rows is treated as failure.
            if (affect == 0) {
                return false;
            }
        }

        // update left time
        trainTime.setLeftTime(trainTime.getLeftTime() - (total - trainTime.getUsedTime()));
        // The left time was just reduced by the growth since the last report, total minus the old
        // used time, before this overwrite; for example left 600, used 100 and total 130 give left
        // 570 and used 130, and a new row (used 0, left 600, total 30) ends with left 570.
        trainTime.setUsedTime(total);
        // Reward points are total / 6 rounded half up, so total 20 gives 3.33 and thus 3, and
        // total 21 gives 3.5 and thus 4; they are recomputed from the whole total on every report
        // rather than added to.
        trainTime.setRewardPoints(rewardPoints);
        int update;
        try {
            // Matches by user id, the same key findByUserId uses.
            update = trainTimeMapper.update(trainTime,
                new QueryWrapper<TrainTime>().lambda()
                    .eq(TrainTime::getUserId, userId));
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return false;
        }
        // Zero updated rows is treated as failure.
        if (update == 0) {
            return false;
        }

        // save usage record
        JSONArray list = usageJsonObj.getJSONArray("list");
        if (list == null || list.size() == 0) {
            // The exception is thrown and caught at once only so that ErrorPrintUtil logs it like
            // the other errors.
            try {
                throw new Exception("ILLEGAL_PARAM_LIST_IN_USAGE_LENGTH");
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            }
            // the time update above must not stay without its usage records
            TransactionAspectSupport.currentTransactionStatus().setRollbackOnly();
            return false;
        }

        // Usage records are split into one table per month, named by this prefix plus the yyyyMM
        // of the day.
        String tablePrefix = "device_usage_record_";

        // the param in findByTablesAndDates() after filter
        Map<String, Map<String, Integer>> tableName2DateTimeMap = new HashMap<>();

        // map time to usageDetailJsonObj in params
        Map<Integer, JSONObject> time2usageDetailJsonObjMap = new HashMap<>();
        // Builds two indexes: monthly table name to (day string to reported second timestamp), and
        // timestamp to the entry that will be written, keeping at most one entry per day.
        for (int i = 0; i < list.size(); i++) {
            // Each list element must be a JSON object; it is wrapped as a JSONObject so its fields
            // can be read and overwritten.
            JSONObject usageDetailJsonObj = new JSONObject((Map<String, Object>) list.get(i));
            // check if need to filter duplicate json objects in the same date
            Integer time = usageDetailJsonObj.getInteger("time");
            String date = secondTimeStamp2Date(time);
            // Dropping the dashes gives yyyyMMdd, and the first six characters give yyyyMM.
            String tableName = tablePrefix + date.replaceAll("-", "").substring(0, 6);
            Map<String, Integer> date2TimeMap = new HashMap<>();
            if (tableName2DateTimeMap.containsKey(tableName)) {
                date2TimeMap = tableName2DateTimeMap.get(tableName);
            }

            if (date2TimeMap.containsKey(date)) { // dup date
                Integer preTime = date2TimeMap.get(date);
                // An identical timestamp for the same day is taken as a repeated entry; i-- keeps
                // the loop on the element that slides into this index.
                if (preTime.equals(time)) { // error params, delete from list
                    list.remove(i--);
                    continue;
                }

                // merge with the earlier entry of the same date
                JSONObject oldUsageDetailJsonObj = time2usageDetailJsonObjMap.get(preTime);
                // Counts and lengths are summed and the later timestamp kept, so entries (count 2,
                // length 10, time t1) and (count 3, length 5, time t2 > t1) become one entry with
                // count 5, length 15, time t2.
                int newCount = oldUsageDetailJsonObj.getInteger("count") +
                    usageDetailJsonObj.getInteger("count");
                usageDetailJsonObj.put("count", newCount);

                int newLength = oldUsageDetailJsonObj.getInteger("length") +
                    usageDetailJsonObj.getInteger("length");
                usageDetailJsonObj.put("length", newLength);

                int newTime = Math.max(preTime, time);
                date2TimeMap.put(date, newTime); // update time of the same date
                usageDetailJsonObj.put("time", newTime);

                // The earlier entry is dropped from the timestamp index so only the merged one is
                // written.
                time2usageDetailJsonObjMap.remove(preTime);
                time2usageDetailJsonObjMap.put(newTime, usageDetailJsonObj);
            } else {
                date2TimeMap.put(date, time);
                time2usageDetailJsonObjMap.put(time, usageDetailJsonObj);
            }

            // Needed for the first day of a table; for a table already present it puts back the
            // same inner map.
            tableName2DateTimeMap.put(tableName, date2TimeMap);
        }

        // find depend data for action in service
        List<DeviceUsageRecord> usageRecords = deviceUsageRecordService.findByTablesAndDates(tableName2DateTimeMap, userId, deviceId);

        // the param of update in service
        Map<String, Map<String, Integer>> tableName2DateTimeMapUpdate = new HashMap<>();

        // the param of update in depends old value in service
        Map<String, Map<String, Integer>> tableName2DateTimeMapUpdateDependsOldValue = new HashMap<>();

        // The lookup returns the stored records among the requested days. Each match is removed
        // from tableName2DateTimeMap, so what remains are days with no stored record, and tables
        // left empty are removed entirely; matched days go to one of two update maps.
        if (usageRecords != null && usageRecords.size() > 0) {
            for (DeviceUsageRecord usageRecord : usageRecords) {
                String date = usageRecord.getDate();
                String tableName = tablePrefix + date.replaceAll("-", "").substring(0, 6);
                Map<String, Integer> date2TimeMap = tableName2DateTimeMap.get(tableName);
                Integer timeStamp = date2TimeMap.get(date);
                date2TimeMap.remove(date);
                if (date2TimeMap.size() == 0) {
                    tableName2DateTimeMap.remove(tableName);
                } else {
                    tableName2DateTimeMap.put(tableName, date2TimeMap);
                }

                // When the stored timestamp differs from the reported one, the day goes to the map
                // of updates that depend on the stored value; an equal timestamp goes to the plain
                // update map, so the three maps share no day.
                if (!timeStamp.equals(usageRecord.getTime())) {
                    Map<String, Integer> date2TimeMapUpdateDependsOldValue = new HashMap<>();
                    if (tableName2DateTimeMapUpdateDependsOldValue.containsKey(tableName)) {
                        date2TimeMapUpdateDependsOldValue = tableName2DateTimeMapUpdateDependsOldValue.get(tableName);
                    }
                    date2TimeMapUpdateDependsOldValue.put(date, timeStamp);
                    tableName2DateTimeMapUpdateDependsOldValue.put(tableName, date2TimeMapUpdateDependsOldValue);
                } else {
                    Map<String, Integer> date2TimeMapUpdate = new HashMap<>();
                    if (tableName2DateTimeMapUpdate.containsKey(tableName)) {
                        date2TimeMapUpdate = tableName2DateTimeMapUpdate.get(tableName);
                    }
                    date2TimeMapUpdate.put(date, timeStamp);
                    tableName2DateTimeMapUpdate.put(tableName, date2TimeMapUpdate);
                }
            }
        }

        try {
            // All three day groups and the merged entries go in one call; a failure there is
            // logged and returns false.
            deviceUsageRecordService.batchHandle(
                userId,
                deviceId,
                tableName2DateTimeMap,
                tableName2DateTimeMapUpdate,
                tableName2DateTimeMapUpdateDependsOldValue,
                time2usageDetailJsonObjMap
            );
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return false;
        }

        return true;
    }

    /**
     * Converts epoch seconds to yyyy-MM-dd in the JVM's default time zone, so which day and
     * monthly table an entry falls into depends on the server's zone setting.
     */
    private String secondTimeStamp2Date(Integer secondTimeStamp){
        LocalDateTime localDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(secondTimeStamp), ZoneOffset.systemDefault());
        return localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }
}
