/*
 * Runs periodic maintenance jobs against Redis and the database, each guarded by a named Redisson
 * lock taken with tryLock, so that across instances sharing the lock store only the holder runs
 * that round and the rest skip it. At startup it builds a static map from each request-mapping URL
 * pattern to its handler method, and the request-limit cleanup reads that map to find each entry's
 * RequestLimit duration. The cron jobs rotate the RSA key pair yearly, prune expired request-limit
 * fields and refresh the Youdan token hourly, and create next month's device usage table weekly.
 * Two further methods prune SMS codes and user tokens when called. Every job logs and swallows its
 * exceptions and unlocks in finally.
 */
package com.renvonex.nbiot.smartglass.task;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.HASH_REQ_LIMIT;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.HASH_USER_TOKEN;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.PHONE_VERIFICATION_CODE;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.RSA_PRIVATE_KEY;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.RSA_PUBLIC_KEY;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.YOUDAN_TOKEN;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.interceptor.RequestLimit;
import com.renvonex.nbiot.smartglass.service.DeviceUsageRecordService;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.RSAUtil;
import com.renvonex.nbiot.smartglass.youdan.YoudanHandler;

import java.time.Clock;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.PostConstruct;

import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class ScheduleTask {

    private static final Logger log = LoggerFactory.getLogger(ScheduleTask.class);

    /**
     * Shared by all instances of this class and written only by initHandlerMappingMap. A handler
     * bound to several patterns gets one entry per pattern, and a pattern seen twice keeps the
     * last handler put.
     */
    private static final Map<String, HandlerMethod> uri2HandlerMethodMap = new HashMap<>();

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private Config config;

    @Autowired
    private YoudanHandler youdanHandler;

    @Autowired
    private DeviceUsageRecordService deviceUsageRecordService;

    /**
     * The handler mapping is fetched by bean name through the static context holder, which must
     * already hold the application context when this bean is initialised.
     */
    @PostConstruct
    public void initHandlerMappingMap() {
        // Fills the map only when it is empty, so a second bean instance does not rebuild it.
        if (uri2HandlerMethodMap.size() == 0) {
            RequestMappingHandlerMapping mapping = (RequestMappingHandlerMapping) SimpleApplicationContextAware.getApplicationContext().getBean("requestMappingHandlerMapping");
            Map<RequestMappingInfo, HandlerMethod> methods = mapping.getHandlerMethods();
            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : methods.entrySet()) {
                RequestMappingInfo info = entry.getKey();
                HandlerMethod handlerMethod = entry.getValue();
                info.getPatternsCondition().getPatterns().forEach(pattern -> uri2HandlerMethodMap.put(pattern, handlerMethod));
            }
        }
    }

    /**
     * Fires at midnight on January 1 each year, in the server's default time zone. A new pair is
     * written only if tryLock succeeds at once, and unlock in finally runs only inside that
     * branch, so a node that failed to lock never releases another node's lock.
     */
    @Scheduled(cron = "0 0 0 1 1 ?")
    public void updateRSAKey() {
        RLock lock = redissonClient.getLock("RSA_KEY_UPDATE_LOCK");
        if (lock.tryLock()) {
            try {
                Map<String, String> map = RSAUtil.generateKey();

                // 当前UTC时间
                ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Clock.systemUTC().instant(), ZoneOffset.UTC);
                // 当前年份12月31日23点59分59秒999毫秒
                long expireTime = ZonedDateTime.of(zonedDateTime.getYear(), 12, 31, 23, 59, 59, 999999, ZoneOffset.UTC).toInstant().getEpochSecond() * 1000 + 999;

                // expireTime is the last millisecond of the current UTC year. getEpochSecond drops
                // the sub-second part, so the seconds are scaled to milliseconds and 999 is added:
                // a year-end second S gives S*1000+999. Both JSON values carry it as a string,
                // while the Redis keys themselves get no TTL.
                JSONObject publicKeyJsonObj = new JSONObject();
                // The generated map's first key is stored as the public key and its first value as
                // the private key, so only one pair from the map is used.
                publicKeyJsonObj.put("rsaPublicKey", new ArrayList<>(map.keySet()).get(0));
                publicKeyJsonObj.put("expireTime", String.valueOf(expireTime));

                JSONObject privateKeyJsonObj = new JSONObject();
                privateKeyJsonObj.put("rsaPrivateKey", new ArrayList<>(map.values()).get(0));
                privateKeyJsonObj.put("expireTime", String.valueOf(expireTime));

                ValueOperations<String, String> ops = redisTemplate.opsForValue();
                // The keys are written as two separate sets under fixed keys, overwriting the
                // previous pair.
                ops.set(RSA_PUBLIC_KEY, publicKeyJsonObj.toString());
                ops.set(RSA_PRIVATE_KEY, privateKeyJsonObj.toString());
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Runs hourly on the hour. Fields of the request-limit hash are JSON objects naming a uri, and
     * values hold firstAccessTime in epoch milliseconds. A field is dropped once the window set by
     * its handler's RequestLimit duration has passed.
     */
    @Scheduled(cron = "0 0 * * * ?")
    public void cleanupRequestLimit() {
        RLock lock = redissonClient.getLock("REQUEST_LIMIT_CLEANUP_LOCK");
        if (lock.tryLock()) {
            try {
                HashOperations<String, String, String> ops = redisTemplate.opsForHash();
                // count(1000) is only a batch-size hint for HSCAN; the cursor still walks the
                // whole hash.
                Cursor<Map.Entry<String, String>> cursor = ops.scan(HASH_REQ_LIMIT, ScanOptions.scanOptions().count(1000).build());

                long now = System.currentTimeMillis();
                // Fields are collected first and deleted after the cursor is closed, so the hash
                // is not changed during the scan.
                List<String> fieldsNeedDelete = new ArrayList<>();
                while (cursor.hasNext()) {
                    Map.Entry<String, String> next = cursor.next();
                    JSONObject accessTimeJsonObj = JSON.parseObject(next.getValue());
                    String ipJson = next.getKey();
                    String uri = JSON.parseObject(ipJson).getString("uri");
                    // Fields without a uri are skipped and never deleted here.
                    if (uri == null) {
                        continue;
                    }
                    RequestLimit requestLimit = uri2HandlerMethodMap.get(uri).getMethodAnnotation(RequestLimit.class);
                    long duration = Objects.requireNonNull(requestLimit).duration();
                    // For example, with firstAccessTime 1000 and duration 60000 the field is kept
                    // until now passes 61000 and is then removed. The duration is therefore read
                    // as milliseconds.
                    if (now > accessTimeJsonObj.getLongValue("firstAccessTime") + duration) {
                        fieldsNeedDelete.add(ipJson);
                    }
                }
                cursor.close();

                if (fieldsNeedDelete.size() > 0) {
                    log.info(">>>>> DELETING_REDIS_KEY: [{}], FIELDS: [{}]", HASH_REQ_LIMIT, fieldsNeedDelete);
                    // All expired fields are removed in one HDEL call.
                    ops.delete(HASH_REQ_LIMIT, fieldsNeedDelete.toArray());
                }
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Follows the same scan-then-delete pattern over the phone verification code hash. A code is
     * removed once now exceeds its sendTime plus the configured SMS valid duration, both in
     * milliseconds. It carries no schedule and runs only when called.
     */
    @SuppressWarnings("unused")
    public void cleanupSMSVerificationCode() {
        RLock lock = redissonClient.getLock("SMS_VERIFICATION_CODE_CLEANUP_LOCK");
        if (lock.tryLock()) {
            try {
                HashOperations<String, String, String> ops = redisTemplate.opsForHash();
                Cursor<Map.Entry<String, String>> cursor = ops.scan(PHONE_VERIFICATION_CODE, ScanOptions.scanOptions().count(1000).build());

                long now = System.currentTimeMillis();
                List<String> fieldsNeedDelete = new ArrayList<>();
                while (cursor.hasNext()) {
                    Map.Entry<String, String> next = cursor.next();
                    JSONObject smsVerificationCodeJsonObj = JSON.parseObject(next.getValue());
                    if (now > smsVerificationCodeJsonObj.getLongValue("sendTime") + config.getSmsValidDuration()) {
                        fieldsNeedDelete.add(next.getKey());
                    }
                }
                cursor.close();

                if (fieldsNeedDelete.size() > 0) {
                    log.info(">>>>> DELETING_REDIS_KEY: [{}], FIELDS: [{}]", PHONE_VERIFICATION_CODE, fieldsNeedDelete);
                    ops.delete(PHONE_VERIFICATION_CODE, fieldsNeedDelete.toArray());
                }
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Follows the same pattern over the user token hash, with the age limit taken from the token
     * expiry setting in hours.
     */
    @SuppressWarnings("unused")
    public void cleanupToken() {
        RLock lock = redissonClient.getLock("TOKEN_CLEANUP_LOCK");
        if (lock.tryLock()) {
            try {
                HashOperations<String, String, String> ops = redisTemplate.opsForHash();
                Cursor<Map.Entry<String, String>> cursor = ops.scan(HASH_USER_TOKEN, ScanOptions.scanOptions().count(1000).build());

                long now = System.currentTimeMillis();
                List<String> fieldsNeedDelete = new ArrayList<>();
                while (cursor.hasNext()) {
                    Map.Entry<String, String> next = cursor.next();
                    JSONObject tokenJsonObj = JSON.parseObject(next.getValue());
                    // The 60L and 1000L factors make the product a long, so hours become
                    // milliseconds without int overflow: a tokenExpire of 2 allows 7,200,000 ms
                    // after nTime.
                    if (now > tokenJsonObj.getLongValue("nTime") + (config.getTokenExpire() * 60L * 60L * 1000L)) {
                        fieldsNeedDelete.add(next.getKey());
                    }
                }
                cursor.close();

                if (fieldsNeedDelete.size() > 0) {
                    log.info(">>>>> DELETING_REDIS_KEY: [{}], FIELDS: [{}]", HASH_USER_TOKEN, fieldsNeedDelete);
                    ops.delete(HASH_USER_TOKEN, fieldsNeedDelete.toArray());
                }
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            } finally {
                lock.unlock();
            }
        }
    }


    // 定时获取token并缓存到redis
    @SuppressWarnings("unused")
    @Scheduled(cron = "0 0 * * * ?")
    public void refreshYoudanToken() {
        // Runs hourly on the hour. A null response or a missing access_token leaves the cached
        // value untouched. Otherwise the token is stored with a Redis TTL of expires_in seconds,
        // so it disappears by itself if refreshing stops.
        RLock lock = redissonClient.getLock("YOUDAN_TOKEN_REFRESH_LOCK");
        if (lock.tryLock()) {
            try {
                String accessTokenJson = youdanHandler.getAccessToken();
                if (accessTokenJson != null) {
                    JSONObject tokenJsonObj = JSON.parseObject(accessTokenJson);
                    String accessToken = tokenJsonObj.getString("access_token");
                    if (accessToken != null) {
                        ValueOperations<String, String> ops = redisTemplate.opsForValue();
                        ops.set(YOUDAN_TOKEN, accessToken, Duration.ofSeconds(tokenJsonObj.getLong("expires_in")));
                    }
                }
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            } finally {
                lock.unlock();
            }
        }
    }

    // 每周一生成下个月的设备使用记录表
    @SuppressWarnings("unused")
    @Scheduled(cron = "0 0 0 ? * MON")
    public void generateDeviceUsageRecordTable() {
        // Because the job runs weekly, each coming month's name is passed to createTable on
        // several Mondays.
        RLock lock = redissonClient.getLock("TABLE_GENERATE_LOCK");
        if (lock.tryLock()) {
            try {
                ZonedDateTime now = ZonedDateTime.now();
                // Adding one month to the current local time picks next month's yyyyMM and rolls
                // over the year in December: any Monday in month 12 of year Y yields month 01 of
                // year Y+1.
                now = now.plusMonths(1);

                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMM");
                String yearMonth = now.format(formatter);
                String tableName = "device_usage_record_" + yearMonth;
                deviceUsageRecordService.createTable(tableName);
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            } finally {
                lock.unlock();
            }
        }
    }

}
