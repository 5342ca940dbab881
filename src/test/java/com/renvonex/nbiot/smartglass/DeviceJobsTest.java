/*
 * End-to-end tests of the app's device, vision and training-data actions, sent as encrypted calls,
 * with rows made and checked directly through service beans, mappers, JDBC and Redis. Most tests
 * build a fresh Bound: two newly logged-in users bound to a new random device, the first of them
 * as controller, so tests never share rows. Usage rows go into monthly device_usage_record_yyyyMM
 * tables that are created on demand, and getTrainData answers are reduced to a sorted list of
 * dates or to the answer code. The scheduled-task tests call ScheduleTask methods directly and
 * then inspect Redis keys or database tables.
 */
package com.renvonex.nbiot.smartglass;

import static com.renvonex.nbiot.smartglass.AppTestSupport.bean;
import static com.renvonex.nbiot.smartglass.AppTestSupport.redis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.DeviceUsageRecordMapper;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.dao.model.VisionRecord;
import com.renvonex.nbiot.smartglass.service.DeviceService;
import com.renvonex.nbiot.smartglass.service.UserDeviceService;
import com.renvonex.nbiot.smartglass.service.VisionRecordService;
import com.renvonex.nbiot.smartglass.task.ScheduleTask;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Device, vision and training-data jobs of AppController, and the scheduled tasks.
 */
class DeviceJobsTest {

    /**
     * AppTestSupport.start returns at once when the application is already up, so each test class
     * can call it.
     */
    @BeforeAll
    static void start() throws Exception {
        AppTestSupport.start();
    }

    /**
     * A device with a host (who controls it) and a second bound user, made as CONNECT_DEVICE makes them.
     */
    private static class Bound {
        /**
         * Every Bound logs in two brand-new users, each with a random phone.
         */
        final AppTestSupport.Session host = AppTestSupport.login();
        final AppTestSupport.Session guest = AppTestSupport.login();
        /**
         * The second argument is "86" and then a value from 1000000000000 to 9999999999999, so 15
         * digits in all; the first is a random number below 1000000 written as text.
         */
        final Device device = new Device(String.valueOf(ThreadLocalRandom.current().nextInt(1000000)),
                "86" + (1000000000000L + ThreadLocalRandom.current().nextLong(9000000000000L)), "460001234567890", "now");

        Bound() throws Exception {
            // The host is bound through createAndBind and the guest through a plain bind;
            // getDevice below shows canControl only for the host.
            bean(DeviceService.class).createAndBind(device, host.userId());
            bean(UserDeviceService.class).bind(guest.userId(), device.getDeviceId());
        }

        JSONObject call(AppTestSupport.Session session, String action, JSONObject data) throws Exception {
            // The action name goes into both the payload and the path.
            data.put("action", action);
            return session.call("/app/v1/" + action, data);
        }

        /**
         * A request naming the device, and the guest as the user to control it.
         */
        JSONObject deviceRequest() {
            JSONObject request = new JSONObject();
            request.put("deviceId", device.getDeviceId());
            // unbindDevice and changeControlUser both read controlUserId, and here it names the
            // guest.
            request.put("controlUserId", guest.userId());
            return request;
        }

        UserDevice link(AppTestSupport.Session session) {
            // Throws when no row matches, since get(0) is taken; after an unbind the row is still
            // found, with bound false.
            return bean(UserDeviceService.class).find(new QueryWrapper<UserDevice>().lambda()
                    .eq(UserDevice::getUserId, session.userId()).eq(UserDevice::getDeviceId, device.getDeviceId())).get(0);
        }
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    private static JSONObject optometry() {
        // fastjson accepts unquoted keys and single quotes here, and saveOptometryData accepts
        // this data as valid.
        return json("{dioptricType:['myopia','amblyopia'],leftEyeDegree:300,rightEyeDegree:250,leftAstigmastismDegree:-150,"
                + "rightAstigmastismDegree:-100,leftAxis:30,rightAxis:75,leftEyeVision:4.6,rightEyeVision:4.7,doubleEyeVision:4.8,"
                + "leftEyeCorrectiveVision:5.0,rightEyeCorrectiveVision:5.0,doubleEyeCorrectiveVision:5.1}");
    }

    @Test
    void getDeviceListsEveryBoundUserToTheHostOnly() throws Exception {
        Bound b = new Bound();
        JSONObject data = b.call(b.host, "getDevice", new JSONObject()).getJSONObject("data");
        assertEquals(b.device.getDeviceId(), data.getLong("deviceId"));
        // substring(9) keeps the last six of the 15 digits.
        assertEquals(b.device.getImei().substring(9), data.getString("deviceName"));
        Map<String, JSONObject> users = data.getJSONArray("users").stream().map(JSONObject.class::cast)
                .collect(Collectors.toMap(u -> u.getString("phone"), u -> u));
        // Keyed by phone, so exactly the host and the guest are listed.
        assertEquals(2, users.size());
        assertEquals(true, users.get(b.host.user.getPhone()).getBoolean("canControl"));
        // The guest's canControl is left out rather than set to false, and no password is sent for
        // any user.
        assertNull(users.get(b.guest.user.getPhone()).get("canControl"));
        assertEquals("SmartGlass User", users.get(b.guest.user.getPhone()).getString("userName"));
        assertNull(users.get(b.guest.user.getPhone()).get("password"));

        data = b.call(b.guest, "getDevice", new JSONObject()).getJSONObject("data");
        assertEquals(b.device.getDeviceId(), data.getLong("deviceId"));
        // A user who is not the host still sees the device, but without the users list.
        assertNull(data.get("users"));
    }

    @Test
    void unbindDeviceDropsTheUserFromTheDevice() throws Exception {
        Bound b = new Bound();
        JSONObject request = b.deviceRequest();
        // 2000 is the code these tests expect whenever a call succeeds.
        assertEquals("2000", b.call(b.guest, "unbindDevice", request).getString("code"));
        // The link row is kept with bound set to false instead of being deleted.
        assertFalse(b.link(b.guest).getBound());
        assertNull(b.call(b.guest, "getDevice", new JSONObject()).getJSONObject("data").get("deviceId"));
        assertEquals(1, b.call(b.host, "getDevice", new JSONObject()).getJSONObject("data").getJSONArray("users").size());
    }

    @Test
    void changeControlUserHandsControlToAnotherBoundUser() throws Exception {
        Bound b = new Bound();
        JSONObject request = b.deviceRequest();
        // The host hands control to the user named in controlUserId, here the guest.
        assertEquals("2000", b.call(b.host, "changeControlUser", request).getString("code"));
        assertTrue(b.link(b.guest).getCanControl());
        assertFalse(b.link(b.host).getCanControl());
    }

    @Test
    void onlyTheHostMaySaveOptometryDataOrChangeControl() throws Exception {
        Bound b = new Bound();
        JSONObject request = b.deviceRequest();
        // The call is refused for the bound guest, for an unbound user and for the host of another
        // device, and control stays with the host.
        assertEquals("4000", b.call(b.guest, "changeControlUser", request).getString("code"));
        assertEquals("4000", b.call(AppTestSupport.login(), "changeControlUser", request).getString("code"));
        assertEquals("4000", b.call(new Bound().host, "changeControlUser", request).getString("code"));
        assertTrue(b.link(b.host).getCanControl());
        // Saving optometry data is refused the same way for the guest and for an unbound user.
        assertEquals("4000", b.call(b.guest, "saveOptometryData", optometry()).getString("code"));
        assertEquals("4000", b.call(AppTestSupport.login(), "saveOptometryData", optometry()).getString("code"));
    }

    @Test
    void changeControlUserClearsEveryBoundUserAndGrantsOnlyABoundOne() throws Exception {
        Bound b = new Bound();
        UserDeviceService service = bean(UserDeviceService.class);
        Long deviceId = b.device.getDeviceId();
        // The service returns a row count, which is positive when a bound user was granted
        // control.
        assertTrue(service.changeControlUser(b.guest.userId(), deviceId) > 0);
        assertTrue(b.link(b.guest).getCanControl());
        assertFalse(b.link(b.host).getCanControl());
        service.changeControlUser(b.host.userId(), deviceId);
        assertTrue(b.link(b.host).getCanControl());
        assertFalse(b.link(b.guest).getCanControl());

        // After the guest is unbound, granting it control still clears the host, yet nobody is
        // left with control.
        service.unbind(b.guest.userId(), deviceId);
        service.changeControlUser(b.guest.userId(), deviceId);
        assertFalse(b.link(b.host).getCanControl());
        assertFalse(b.link(b.guest).getCanControl());
        // A negated device id matches no rows, so the count is 0.
        assertEquals(0, service.changeControlUser(b.host.userId(), -deviceId));
    }

    @Test
    void saveOptometryDataStoresTheHostsRecordAndNamesBadFields() throws Exception {
        Bound b = new Bound();
        // The dioptricType array is stored joined with commas, and a new record starts with
        // trainedTime 0.
        assertEquals("2000", b.call(b.host, "saveOptometryData", optometry()).getString("code"));
        List<VisionRecord> saved = bean(VisionRecordService.class).find(new QueryWrapper<VisionRecord>().lambda()
                .eq(VisionRecord::getUserId, b.host.userId()));
        assertEquals(1, saved.size());
        assertEquals("myopia,amblyopia", saved.get(0).getDioptricType());
        assertEquals(0, saved.get(0).getTrainedTime());

        // Each change below breaks one field: a leading space in a dioptric entry, leftAxis 76, a
        // zero right astigmatism, a missing doubleEyeVision and corrective vision 5.4.
        JSONObject bad = optometry();
        bad.put("dioptricType", List.of("myopia", " amblyopia"));
        bad.put("leftAxis", 76);
        bad.put("rightAstigmastismDegree", 0);
        bad.remove("doubleEyeVision");
        bad.put("leftEyeCorrectiveVision", 5.4);
        JSONObject answer = b.call(b.host, "saveOptometryData", bad);
        assertEquals("4015", answer.getString("code"));
        // The names come back in the server's check order, not in the order the request changed
        // them.
        assertEquals(List.of("dioptricType", "rightAstigmastismDegree", "leftAxis", "doubleEyeVision", "leftEyeCorrectiveVision"),
                answer.getJSONObject("data").getJSONArray("invalidValueParams").toJavaList(String.class));
    }

    private static void vision(Long userId, long time, int trainedTime, double leftEyeVision) {
        // VisionRecord holds dioptricType as one comma-separated string, so the JSON array is
        // rewritten before mapping.
        VisionRecord record = JSON.parseObject(optometry().toString().replace("[\"myopia\",\"amblyopia\"]", "\"myopia,amblyopia\""),
                VisionRecord.class);
        record.setUserId(userId);
        record.setTime(time);
        record.setTrainedTime(trainedTime);
        record.setLeftEyeVision(leftEyeVision);
        bean(VisionRecordService.class).create(record);
    }

    @Test
    void getVisionInfoAnswersTheHostsLatestRecord() throws Exception {
        Bound b = new Bound();
        // Moved back by a random amount below 1000000000 ms, about 11.6 days.
        long time = System.currentTimeMillis() - ThreadLocalRandom.current().nextLong(1000000000L);
        vision(b.host.userId(), time, 0, 4.1);
        vision(b.host.userId(), time + 1, 0, 4.2);
        vision(b.guest.userId(), time + 1, 0, 4.9);
        // The guest receives the host's newest record (4.2), not its own 4.9; dioptricType comes
        // back as an array and trainedTime is left out.
        JSONObject data = b.call(b.guest, "getVisionInfo", new JSONObject()).getJSONObject("data");
        assertEquals(4.2, data.getDouble("leftEyeVision"));
        assertEquals(List.of("myopia", "amblyopia"), data.getJSONArray("dioptricType").toJavaList(String.class));
        assertNull(data.get("trainedTime"));
    }

    @Test
    void getReviewDataOrdersByTrainedTimeThenTime() throws Exception {
        Bound b = new Bound();
        long time = System.currentTimeMillis();
        // The rows are trainedTime 120 at t, 60 at t+2 and 60 at t+1, so the expected order sorts
        // by trainedTime ascending and then by time.
        vision(b.host.userId(), time, 120, 4.1);
        vision(b.host.userId(), time + 2, 60, 4.2);
        vision(b.host.userId(), time + 1, 60, 4.3);
        JSONArray history = b.call(b.guest, "getReviewData", new JSONObject()).getJSONObject("data").getJSONArray("history");
        assertEquals(List.of(4.3, 4.2, 4.1), history.stream().map(h -> ((JSONObject) h).getDouble("leftEyeVision")).collect(Collectors.toList()));
        // The trainedTime values 60 and 120 come back as 1.0 and 2.0, divided by 60.
        assertEquals(List.of(1.0, 1.0, 2.0), history.stream().map(h -> ((JSONObject) h).getDouble("trainedTime")).collect(Collectors.toList()));
    }

    /**
     * Usage rows of the host in the monthly tables (made when missing), one per date.
     */
    private static void usage(Bound b, String... dates) {
        DeviceUsageRecordMapper mapper = bean(DeviceUsageRecordMapper.class);
        for (String date : dates) {
            // The first seven characters (yyyy-MM) lose their hyphen to name the month table, and
            // count takes the day of the month from character 8 on.
            String table = "device_usage_record_" + date.substring(0, 7).replace("-", "");
            // Called for every date, including months an earlier pass of the loop already made.
            mapper.createTable(table);
            mapper.batchInsert(b.host.userId(), b.device.getDeviceId(), table,
                    JSON.parseArray("[{date:'" + date + "',time:0,count:" + date.substring(8) + ",length:10}]"));
        }
    }

    private static Object trainData(Bound b, String startDate, String endDate) throws Exception {
        JSONObject request = new JSONObject();
        request.put("startDate", startDate);
        request.put("endDate", endDate);
        JSONObject answer = b.call(b.guest, "getTrainData", request);
        // Any code other than 2000 is returned as text; otherwise the dates are sorted so the
        // tests don't depend on answer order.
        if (!"2000".equals(answer.getString("code"))) {
            return answer.getString("code");
        }
        return answer.getJSONObject("data").getJSONArray("dateDetail").stream()
                .map(d -> ((JSONObject) d).getString("date")).sorted().collect(Collectors.toList());
    }

    @Test
    void getTrainDataReadsTheMonthlyTablesOfTheRange() throws Exception {
        Bound b = new Bound();
        // The rows span three months; the ranges below show both ends are inclusive and that a
        // range crossing months or years reads every table it touches.
        usage(b, "2025-11-20", "2025-11-30", "2025-12-01", "2025-12-15", "2025-12-31", "2026-01-01", "2026-01-05", "2026-01-06");
        assertEquals(List.of("2025-12-15"), trainData(b, "2025-12-15", "2025-12-15"));
        assertEquals(List.of("2025-12-01", "2025-12-15"), trainData(b, "2025-12-01", "2025-12-30"));
        assertEquals(List.of("2025-12-15", "2025-12-31", "2026-01-01", "2026-01-05"), trainData(b, "2025-12-10", "2026-01-05"));
        assertEquals(List.of("2025-11-30", "2025-12-01", "2025-12-15", "2025-12-31", "2026-01-01", "2026-01-05"),
                trainData(b, "2025-11-21", "2026-01-05"));
    }

    @Test
    void getTrainDataRefusesBadRanges() throws Exception {
        Bound b = new Bound();
        usage(b, "2025-11-20", "2026-01-04");
        // The accepted range is 46 days counting both ends; the next one, one day longer at 47
        // days, is refused.
        assertEquals(List.of("2025-11-20", "2026-01-04"), trainData(b, "2025-11-20", "2026-01-04"));
        assertEquals("4024", trainData(b, "2025-11-20", "2026-01-05"));
        // A range in the future is refused, as are a range starting in 2019, a day without zero
        // padding and a missing end date.
        String tomorrow = ZonedDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        assertEquals("4024", trainData(b, tomorrow, tomorrow));
        assertEquals("4024", trainData(b, "2019-12-31", "2020-01-01"));
        assertEquals("4024", trainData(b, "2025-12-1", "2025-12-02"));
        assertEquals("4024", trainData(b, "2025-12-01", null));
    }

    @Test
    void updateRsaKeyMakesTheKeyPairThatRequestsThenUse() throws Exception {
        String before = redis().opsForValue().get("RSA_PUBLIC_KEY");
        // The task is run directly to rotate the key pair in Redis.
        bean(ScheduleTask.class).updateRSAKey();
        JSONObject publicKey = json(redis().opsForValue().get("RSA_PUBLIC_KEY"));
        assertNotEquals(json(before).getString("rsaPublicKey"), publicKey.getString("rsaPublicKey"));
        // The first millisecond of next year in UTC, minus 1 ms, is the last millisecond of this
        // year.
        long endOfYear = ZonedDateTime.of(ZonedDateTime.now(ZoneOffset.UTC).getYear() + 1, 1, 1, 0, 0, 0, 0, ZoneOffset.UTC)
                .toInstant().toEpochMilli() - 1;
        assertEquals(endOfYear, publicKey.getLongValue("expireTime"));
        assertEquals(endOfYear, json(redis().opsForValue().get("RSA_PRIVATE_KEY")).getLongValue("expireTime"));
        // Envelope reads the public key at seal time, so this call shows the server accepting
        // requests under the new pair.
        assertEquals("2000", AppTestSupport.call("/sample/test", json("{action:'test'}")).getString("code"));
    }

    @Test
    void cleanupRequestLimitDropsOnlyEntriesPastTheirWindow() throws Exception {
        String[] ips = new String[2];
        for (int i = 0; i < 2; i++) {
            // Adding nanoTime keeps each address unique across runs, so old hash entries never
            // match.
            ips[i] = "10.6." + i + "." + ThreadLocalRandom.current().nextInt(256) + "." + System.nanoTime();
            AppTestSupport.call("/app/v1/sendSMSVerificationCode", json("{action:'sendSMSVerificationCode',phone:'10000000000',type:'login'}"),
                    Map.of("X-Forwarded-For", ips[i]));
        }
        // The hash field is the JSON of ip and uri, and the live field differs from it only in ip.
        String stale = "{\"ip\":\"" + ips[0] + "\",\"uri\":\"/app/v1/sendSMSVerificationCode\"}";
        String live = stale.replace(ips[0], ips[1]);
        JSONObject access = json((String) redis().opsForHash().get("HASH_REQ_LIMIT", stale));
        // The stale entry is moved back one hour plus 1 ms, while the live one keeps its fresh
        // time.
        access.put("firstAccessTime", access.getLongValue("firstAccessTime") - 60 * 60 * 1000 - 1);
        redis().opsForHash().put("HASH_REQ_LIMIT", stale, access.toString());

        bean(ScheduleTask.class).cleanupRequestLimit();
        assertFalse(redis().opsForHash().hasKey("HASH_REQ_LIMIT", stale));
        assertTrue(redis().opsForHash().hasKey("HASH_REQ_LIMIT", live));
        // Removes the remaining entry so Redis is left as it was found.
        redis().opsForHash().delete("HASH_REQ_LIMIT", live);
    }

    @Test
    void generateDeviceUsageRecordTableMakesNextMonthsTable() {
        // Names the table for next month, using the same device_usage_record_yyyyMM pattern.
        String table = "device_usage_record_" + YearMonth.now().plusMonths(1).format(DateTimeFormatter.ofPattern("yyyyMM"));
        JdbcTemplate jdbc = bean(JdbcTemplate.class);
        // The table is dropped first, so finding it afterwards shows the task made it.
        jdbc.execute("drop table if exists " + table);
        bean(ScheduleTask.class).generateDeviceUsageRecordTable();
        assertEquals(List.of(table), jdbc.queryForList("show tables like '" + table + "'", String.class));
    }
}
