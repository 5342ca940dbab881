/*
 * Declares storage of device usage records spread over tables whose names the caller supplies, so
 * each query or insert names its table or a map of tables. Several methods take a map from table
 * name to an inner map of date string to integer time key. batchHandle applies inserts, plain
 * updates and old-value-dependent updates to such maps in a single call, taking the JSON usage
 * details from a map keyed by time.
 */
package com.renvonex.nbiot.smartglass.service;

import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.dao.model.DeviceUsageRecord;

import java.util.List;
import java.util.Map;

public interface DeviceUsageRecordService {
    void createTable(String tableName);

    int create(String tableName, DeviceUsageRecord deviceUsageRecord);

    List<DeviceUsageRecord> findByDate(String tableName, Long userId, String date);

    List<DeviceUsageRecord> findByTablesAndDates(Map<String, Map<String, Integer>> tableName2DateTimesMap, Long userId, Long deviceId);

    List<DeviceUsageRecord> findByTablesAndDateTimes(Map<String, Map<String, Integer>> tableName2DateTimesMap);

    List<DeviceUsageRecord> findByStartEndDate(String tableName, Long userId, String startDate, String endDate);

    @Deprecated
    List<DeviceUsageRecord> findByTablesAndTime(Long time);

    List<DeviceUsageRecord> findByUserId(String tableName, Long userId);

    void batchHandle(Long userId, Long deviceId, Map<String, Map<String, Integer>> tableName2DateTimeMap,
                     Map<String, Map<String, Integer>> tableName2DateTimeMapUpdate,
                     Map<String, Map<String, Integer>> tableName2DateTimeMapUpdateDependsOldValue,
                     Map<Integer, JSONObject> time2usageDetailJsonObjMap);
}
