/*
 * Reads and writes device usage records kept in separately named tables, passing a table name or a
 * map of table names to DeviceUsageRecordMapper on each call. Most methods are direct
 * pass-throughs. findByTablesAndTime builds the monthly table names with the prefix
 * device_usage_record_ from the first month up to the month before a given time, then appends rows
 * from that month's own table queried by the end-of-day time. batchHandle turns each of three
 * table maps into JSON arrays of usage details through getUsageDetailJsonArray. It sends them as
 * batch inserts, then plain batch updates, then batch updates flagged true, all within one
 * transaction.
 */
package com.renvonex.nbiot.smartglass.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.dao.mapper.DeviceUsageRecordMapper;
import com.renvonex.nbiot.smartglass.dao.model.DeviceUsageRecord;
import com.renvonex.nbiot.smartglass.service.DeviceUsageRecordService;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class DeviceUsageRecordServiceImpl implements DeviceUsageRecordService {
    private static final Logger log = LoggerFactory.getLogger(DeviceUsageRecordServiceImpl.class);
    @Autowired
    private DeviceUsageRecordMapper deviceUsageRecordMapper;

    @Autowired
    private Config config;

    @Override
    public void createTable(String tableName) {
        // The table name reaches the mapper exactly as given, with no check or adjustment here.
        deviceUsageRecordMapper.createTable(tableName);
    }

    @Override
    public int create(String tableName, DeviceUsageRecord deviceUsageRecord) {
        return deviceUsageRecordMapper.create(tableName, deviceUsageRecord);
    }

    @Override
    public List<DeviceUsageRecord> findByDate(String tableName, Long userId, String date) {
        return deviceUsageRecordMapper.findByDate(tableName, userId, date);
    }

    @Override
    public List<DeviceUsageRecord> findByTablesAndDates(Map<String, Map<String, Integer>> tableName2DateTimesMap, Long userId, Long deviceId) {
        // The outer map's keys are table names, and the query is narrowed further to the given
        // user and device.
        return deviceUsageRecordMapper.findByUserDeviceAndTablesAndDates(tableName2DateTimesMap, userId, deviceId);
    }

    @Override
    public List<DeviceUsageRecord> findByTablesAndDateTimes(Map<String, Map<String, Integer>> tableName2DateTimesMap) {
        return deviceUsageRecordMapper.findByTablesAndDateTimes(tableName2DateTimesMap);
    }

    @Override
    public List<DeviceUsageRecord> findByStartEndDate(String tableName, Long userId, String startDate, String endDate) {
        return deviceUsageRecordMapper.findByStartEndDate(tableName, userId, startDate, endDate);
    }

    /**
     * @param time 毫秒
     * @return List<DeviceUsageRecord>
     */
    @Override
    public List<DeviceUsageRecord> findByTablesAndTime(Long time) {
        String tablePrefix = "device_usage_record_";
        String minYearMonth = "202001";
        // Interprets the millisecond value in the server's default zone, so the local day and
        // month depend on that zone.
        ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(new Date(time).toInstant(), ZoneOffset.systemDefault());
        // Moves the moment to 23:59:59 of that local day and leaves the nanosecond field as it
        // was.
        zonedDateTime = zonedDateTime.withHour(23).withMinute(59).withSecond(59);
        // The month is zero-padded after the four-digit year, so month 3 becomes 03 and the name
        // always has six digits.
        String maxYearMonth = zonedDateTime.format(DateTimeFormatter.ofPattern("yyyyMM"));
        // Epoch seconds of that end-of-day moment are narrowed to int for the findByTime query.
        int queryTime = (int) zonedDateTime.toEpochSecond();

        // Covers every month from minYearMonth up to but not including maxYearMonth; the current
        // month's table is queried separately below.
        List<String> tableNames = getTableNames(tablePrefix, minYearMonth, maxYearMonth);

        List<DeviceUsageRecord> records = deviceUsageRecordMapper.findByTables(tableNames);
        String tableName = tablePrefix + maxYearMonth;
        // Only the current month's table is queried with queryTime, while the earlier tables are
        // read through findByTables without it.
        List<DeviceUsageRecord> recordsByTime = deviceUsageRecordMapper.findByTime(tableName, queryTime);
        // When findByTables returns null, only the current month's rows come back. Otherwise they
        // are appended after the earlier months' rows.
        if (records == null) {
            return recordsByTime;
        }
        records.addAll(recordsByTime);
        return records;
    }

    @Override
    public List<DeviceUsageRecord> findByUserId(String tableName, Long userId) {
        return deviceUsageRecordMapper.findByUserId(tableName, userId);
    }

    @Override
    public void batchHandle(Long userId, Long deviceId, Map<String, Map<String, Integer>> tableName2DateTimeMap,
                            Map<String, Map<String, Integer>> tableName2DateTimeMapUpdate,
                            Map<String, Map<String, Integer>> tableName2DateTimeMapUpdateDependsOldValue,
                            Map<Integer, JSONObject> time2usageDetailJsonObjMap) {
        // Each table's date-to-time map becomes one JSON array and one batchInsert call for that
        // table.
        tableName2DateTimeMap.forEach((tableName, date2TimeMap) -> deviceUsageRecordMapper.batchInsert(userId, deviceId, tableName,
                getUsageDetailJsonArray(time2usageDetailJsonObjMap, date2TimeMap)));
        // Plain updates run after all inserts, passing false as the mapper's flag.
        tableName2DateTimeMapUpdate
                .forEach((tableName, date2TimeMap) -> deviceUsageRecordMapper.batchUpdate(userId, deviceId, tableName, false,
                        getUsageDetailJsonArray(time2usageDetailJsonObjMap, date2TimeMap)));
        // These updates run last and pass true, the flag that separates them from the plain
        // updates above.
        tableName2DateTimeMapUpdateDependsOldValue
                .forEach((tableName, date2TimeMap) -> deviceUsageRecordMapper.batchUpdate(userId, deviceId, tableName, true,
                        getUsageDetailJsonArray(time2usageDetailJsonObjMap, date2TimeMap)));
    }

    private JSONArray getUsageDetailJsonArray(Map<Integer, JSONObject> time2usageDetailJsonObjMap, Map<String, Integer> date2TimeMap) {
        JSONArray usageDetailJsonArray = new JSONArray();
        // Each time value must be a key of time2usageDetailJsonObjMap; otherwise get returns null
        // and put throws NullPointerException.
        date2TimeMap.forEach((date, time) -> {
            JSONObject usageDetailJsonObj = time2usageDetailJsonObjMap.get(time);
            // The stored object is changed in place. If two dates map to the same time, both array
            // entries are the same object and carry whichever date was put last.
            usageDetailJsonObj.put("date", date);
            usageDetailJsonArray.add(usageDetailJsonObj);
        });
        return usageDetailJsonArray;
    }

    /**
     * 生成一段时间内的表名
     *
     * @return 表名列表
     */
    private static List<String> getTableNames(String tablePrefix, String minYearMonth, String maxYearMonth) {
        // Splits yyyyMM into year and month, e.g. 202001 gives 2020 and 1, and starts from the
        // first day of that month.
        int minYear = Integer.parseInt(minYearMonth.substring(0, 4));
        int minMonth = Integer.parseInt(minYearMonth.substring(4, 6));
        LocalDate localDate = LocalDate.of(minYear, minMonth, 1);
        int yearMonth = Integer.parseInt(minYearMonth);
        List<String> tableNames = new ArrayList<>();
        // Compares yyyyMM as integers, which orders months correctly because the month always has
        // two digits. maxYearMonth itself is excluded, and a max not later than min gives an empty
        // list.
        while (yearMonth < Integer.parseInt(maxYearMonth)) {
            tableNames.add(tablePrefix + yearMonth);
            localDate = localDate.plusMonths(1);
            // Rebuilds the number from the advanced date, so December rolls over: 202012 plus one
            // month gives 202101, not 202013.
            yearMonth = localDate.getYear() * 100 + localDate.getMonthValue();
        }
        return tableNames;
    }
}
