/*
 * Reads and writes device usage rows kept in tables that copy the layout of device_usage_record.
 * Each method takes a table name, or a map or list of them, and puts it into the SQL text with
 * ${}, while values are bound with #{}. createTable must have made a table before create or
 * batchInsert can write to it. The date lookups take a map from table name to a map of date to
 * time, so one union query covers many tables. batchInsert and batchUpdate write JSON usage
 * entries for one user and device, one entry per date.
 */
package com.renvonex.nbiot.smartglass.dao.mapper;

import com.alibaba.fastjson.JSONArray;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.renvonex.nbiot.smartglass.dao.model.DeviceUsageRecord;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;
import org.springframework.stereotype.Component;

@Component
@Mapper
public interface DeviceUsageRecordMapper extends BaseMapper<DeviceUsageRecord> {

    /**
     * "like" copies the columns and indexes of device_usage_record, and "if not exists" turns a
     * repeat call for the same name into a no-op.
     */
    @Update("create table if not exists ${tableName} like device_usage_record")
    void createTable(@Param("tableName") String tableName);

    /**
     * The values are positional: the eight fields go into the table's columns in declared order.
     * The return value is the count of inserted rows, 1 on success.
     */
    @Insert("insert ${tableName} values (#{record.userId}, #{record.deviceId}, #{record.date}, #{record.time}, #{record.count}," +
            " #{record.usageLength}, #{record.leftTimeBeforeUsage}, #{record.leftTimeAfterUsage})")
    int create(@Param("tableName") String tableName, DeviceUsageRecord record);

    /**
     * Runs the same select over each listed table and joins the results with plain union, so rows
     * with equal time and usage_length appear once, even across tables.
     */
    @Select("<script>" +
            "<foreach collection='tableNames' item='table' separator='union'>" +
            "select `time`, usage_length from ${table}" +
            "</foreach>" +
            "</script>")
    List<DeviceUsageRecord> findByTables(@Param("tableNames") List<String> tableNames);

    /**
     * The date is matched as the exact string passed in. Only date, count and usage_length are
     * filled in the returned records.
     */
    @Select("SELECT `date`, `count`, usage_length from smart_glass.${tableName} where user_id = #{userId} and `date` = #{date}")
    List<DeviceUsageRecord> findByDate(@Param("tableName") String tableName, Long userId, String date);

    /**
     * There is no user filter, so every row in the table whose time is at or below the given value
     * is returned.
     */
    @Select("SELECT `time`, usage_length from smart_glass.${tableName} where `time` <= #{time}")
    List<DeviceUsageRecord> findByTime(@Param("tableName") String tableName, Integer time);

    /**
     * Each map key becomes a table name and the keys of its inner map become the dates; the inner
     * values (times) are not used here. For example, {tA: {d1: 5, d2: 7}, tB: {d3: 2}} gives
     * "select ... from tA where date in (d1, d2) union select ... from tB where date in (d3)".
     */
    @Select("<script>" +
            "<foreach collection='tableName2DateTimeMap.entrySet()' index='tableName' item='dateTimes' separator='union'>" +
            "select `date`, `time`, usage_length from ${tableName} where `date` in " +
                "<foreach collection='dateTimes.keySet()' item='date' open='(' close=')' separator=','>" +
                "#{date}" +
                "</foreach>" +
            "</foreach>" +
            "</script>")
    List<DeviceUsageRecord> findByTablesAndDates(@Param("tableName2DateTimeMap") Map<String, Map<String, Integer>> tableName2DateTimeMap);

    /**
     * The same lookup for one user's device: the usage push updates rows by user and device, so a
     * row of another user on a reported date must not count as stored.
     */
    @Select("<script>" +
            "<foreach collection='tableName2DateTimeMap.entrySet()' index='tableName' item='dateTimes' separator='union'>" +
            "select `date`, `time`, usage_length from ${tableName} where user_id = #{userId} and device_id = #{deviceId} and `date` in " +
                "<foreach collection='dateTimes.keySet()' item='date' open='(' close=')' separator=','>" +
                "#{date}" +
                "</foreach>" +
            "</foreach>" +
            "</script>")
    List<DeviceUsageRecord> findByUserDeviceAndTablesAndDates(@Param("tableName2DateTimeMap") Map<String, Map<String, Integer>> tableName2DateTimeMap, Long userId, Long deviceId);

    /**
     * Unlike findByTablesAndDates, this matches a date only together with its time. For example,
     * {tA: {d1: 5, d2: 7}} gives "where (date = d1 and time = 5) or (date = d2 and time = 7)".
     * There is no user or device filter.
     */
    @Select("<script>" +
            "<foreach collection='tableName2DateTimeMap.keySet()' item='tableName' separator='union'>" +
            "select `date`, `time`, usage_length from ${tableName} where " +
                "<foreach collection='tableName2DateTimeMap.get(tableName).entrySet()' index='date' item='time' separator='or'>" +
                "(`date` = #{date} and `time` = #{time})" +
                "</foreach>" +
            "</foreach>" +
            "</script>")
    List<DeviceUsageRecord> findByTablesAndDateTimes(@Param("tableName2DateTimeMap") Map<String, Map<String, Integer>> tableName2DateTimeMap);

    /**
     * Both bounds are inclusive and are compared as strings, so the range is right only when the
     * date format sorts in date order.
     */
    @Select("SELECT `date`, `count`, usage_length from smart_glass.${tableName} where user_id = #{userId} and `date` >= #{startDate} and `date` <= #{endDate}")
    List<DeviceUsageRecord> findByStartEndDate(@Param("tableName") String tableName, Long userId, String startDate, String endDate);

    /**
     * Returns every row of the user in that table, whatever the device.
     */
    @Select("SELECT `date`, `count`, usage_length from smart_glass.${tableName} where user_id = #{userId}")
    List<DeviceUsageRecord> findByUserId(@Param("tableName") String tableName, Long userId);

    /**
     * Builds one multi-row insert with one row per JSON object. userId and deviceId repeat on each
     * row, and each object must supply date, time, count and length.
     */
    @Insert("<script>insert into smart_glass.${tableName} values <foreach collection='usageDetailJsonArray' item='usageDetailJsonObj' separator=','>" +
            "(#{userId}, #{deviceId}, #{usageDetailJsonObj.date}, #{usageDetailJsonObj.time}, #{usageDetailJsonObj.count}, #{usageDetailJsonObj.length})" +
            "</foreach></script>")
    void batchInsert(Long userId, Long deviceId, @Param("tableName") String tableName, @Param("usageDetailJsonArray") JSONArray usageDetailJsonArray);

    /**
     * Builds one update of the given user's and device's rows whose date appears in the array.
     * Each column is set through a "case date" that has one "when" per entry. time is always
     * replaced. When dependsOldValue is true, count and usage_length are added to the stored
     * values; when it is false, they replace them. For example, stored count 3 and entry count 2
     * give 5 or 2. If a date repeats in the array, the first matching "when" wins.
     */
    @Update("<script>update smart_glass.${tableName} " +
            "<trim prefix='set' suffixOverrides=','>" +
            "<trim prefix='`time` = case `date`' suffix='end,'><foreach collection='usageDetailJsonArray' item='usageDetailJsonObj'>when #{usageDetailJsonObj.date} then #{usageDetailJsonObj.time} </foreach></trim>" +
            "<trim prefix='`count` = case `date`' suffix='end,'><foreach collection='usageDetailJsonArray' item='usageDetailJsonObj'>when #{usageDetailJsonObj.date} " +
            "<if test='dependsOldValue'>then #{usageDetailJsonObj.count} + `count` </if><if test='!dependsOldValue'>then #{usageDetailJsonObj.count} </if>" +
            "</foreach></trim>" +
            "<trim prefix='`usage_length` = case `date`' suffix='end,'><foreach collection='usageDetailJsonArray' item='usageDetailJsonObj'>when #{usageDetailJsonObj.date} " +
            "<if test='dependsOldValue'>then #{usageDetailJsonObj.length} + `usage_length` </if><if test='!dependsOldValue'>then #{usageDetailJsonObj.length} </if>" +
            "</foreach></trim>" +
            "</trim>" +
            "where user_id = #{userId} and device_id = #{deviceId} and `date` in <foreach collection='usageDetailJsonArray' item='usageDetailJsonObj' separator=',' open='(' close=')'>#{usageDetailJsonObj.date}</foreach>" +
            "</script>")
    void batchUpdate(Long userId, Long deviceId, @Param("tableName") String tableName, boolean dependsOldValue, @Param("usageDetailJsonArray") JSONArray usageDetailJsonArray);
}
