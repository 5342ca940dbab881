/*
 * Wraps the OneNet platform's HTTP API for device management and LwM2M resource access. Each
 * public method builds a URL from the configured host, a header map and, for writes, a fastjson
 * body, then hands them to HttpURLConnectionUtil and returns the raw reply. Most calls
 * authenticate with the configured api-key header; the three-argument getResources instead signs a
 * short-lived Authorization token through generateSign and hmacEncrypt. Query strings for the
 * resource calls are built from maps whose null values are skipped. Apart from the injected
 * OneNetConfig no state is shared between calls, and each HTTP call is wrapped so that a failure
 * is logged and becomes a null return rather than an exception.
 */
package com.renvonex.nbiot.smartglass.onenet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.HttpURLConnectionUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OneNetHandler {

    private static final Logger log = LoggerFactory.getLogger(OneNetHandler.class);

    /**
     * Supplies the host, api-key and access key; every request reads these values at call time
     * rather than caching them.
     */
    @Autowired
    private OneNetConfig oneNetConfig;

    /**
     * Same as the four-argument form with no chip, so the request body carries no "chip" field.
     */
    public String createDevice(String title, String imei, String imsi) {
        return createDevice(title, imei, imsi, null);
    }

    /**
     * Registers an LwM2M device and returns the platform's device_id, or null when errno is not 0
     * or the call throws.
     */
    public String createDevice(String title, String imei, String imsi, Integer chip) {
        log.info(">>>>> CREATING_DEVICE, TITLE: [{}], IMEI: [{}], IMSI: [{}], CHIP: [{}]", title, imei, imsi, chip);
        String url = oneNetConfig.getHost() + "/devices";
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        headerMap.put("Content-Type", "application/json");
        JSONObject paramJsonObj = new JSONObject();
        paramJsonObj.put("title", title);
        paramJsonObj.put("protocol", "LWM2M");
        // auth_info is sent as a one-entry object mapping the IMEI to the IMSI, that is {imei:
        // imsi}.
        Map<String, String> map = new HashMap<>();
        map.put(imei, imsi);
        paramJsonObj.put("auth_info", map);

        // Only chip values 1 to 6 are sent; null, 0 or 7 all leave the field out of the body.
        if (chip != null && chip >= 1 && chip <= 6) {
            paramJsonObj.put("chip", chip);
        }

        try {
            // The reply is parsed as a JSON object; an error reply still parses and is rejected by
            // the errno check below.
            String result = HttpURLConnectionUtil.httpPost(url, headerMap, paramJsonObj.toString());
            log.info(">>>>> RESULT: [{}]", result);
            JSONObject resultJsonObj = JSON.parseObject(result);

            // A boxed 0 is compared with equals, so a missing errno (null) also counts as failure
            // and gives null.
            Integer successNo = 0;
            if (!successNo.equals(resultJsonObj.getInteger("errno"))) {
                return null;
            }

            // A successful reply must hold data.device_id; a reply without a data object throws
            // here, and the catch turns that into null.
            return resultJsonObj.getJSONObject("data").getString("device_id");
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Returns the raw response body, or null if the DELETE threw; the result is logged in both
     * cases.
     */
    public String deleteDevice(String deviceId) {
        String url = oneNetConfig.getHost() + "/devices/" + deviceId;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        String result = null;
        try {
            result = HttpURLConnectionUtil.httpDelete(url, headerMap);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        log.info(">>>>> RESULT: [{}]", result);
        return result;
    }

    /**
     * Looks the device up by IMEI and returns the unparsed JSON reply, or null on failure.
     */
    public String getDeviceInfoByImei(String imei) {
        String url = oneNetConfig.getHost() + "/devices/getbyimei?imei=" + imei;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());

        try {
            String result = HttpURLConnectionUtil.httpGet(url, headerMap);
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Lists resources with api-key auth; obj_id is appended only when objectId is given, so imei
     * 123 and objectId 3200 give "/nbiot/resources?imei=123&obj_id=3200", while a null objectId
     * gives "/nbiot/resources?imei=123".
     */
    public String getResources(String imei, Integer objectId) {
        String url = oneNetConfig.getHost() + "/nbiot/resources?imei=" + imei;
        if (objectId != null) {
            url += "&obj_id=" + objectId;
        }

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());

        try {
            String result = HttpURLConnectionUtil.httpGet(url, headerMap);
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Same query as the api-key overload, but authenticated with a signed token scoped to
     * "products/" plus productId instead of the api-key header.
     */
    public String getResources(String productId, String imei, Integer objectId) {
        String url = oneNetConfig.getHost() + "/nbiot/resources?imei=" + imei;
        if (objectId != null) {
            url += "&obj_id=" + objectId;
        }

        Map<String, String> headerMap = new HashMap<>();
        String version = "2018-10-31";
        String res = "products/" + productId;
        // The expiry is 10000 ms past the current epoch milliseconds; the same string goes into
        // both the signature and the header, so the two must stay identical.
        String expireTime = String.valueOf(System.currentTimeMillis() + 10000);
        String method = "sha1";
        try {
            // A bad access key or a missing algorithm throws inside the try and ends as a null
            // return without a request being sent.
            String sign = generateSign(version, res, expireTime, oneNetConfig.getAccessKey(), method);
            // The header repeats the signed fields as
            // version=...&res=...&et=...&method=...&sign=..., with the Base64 signature placed as
            // is.
            headerMap.put("Authorization", "version=" + version + "&res=" + res + "&et=" + expireTime + "&method=" + method + "&sign=" + sign);

            String result = HttpURLConnectionUtil.httpGet(url, headerMap);
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Signs the four fields joined by newlines in the fixed order expiry, method, resource,
     * version; for productId 7 the text is the expiry, then sha1, then products/7, then the
     * version, each on its own line. Changing this order changes the signature.
     */
    private String generateSign(String version, String res, String expireTime, String accessKey, String signMethod) throws InvalidKeyException, NoSuchAlgorithmException {
        String text = expireTime + "\n" + signMethod + "\n" + res + "\n" + version;
        byte[] bytes = hmacEncrypt(text, accessKey, signMethod);
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The access key is Base64-decoded before use, and the algorithm name is "Hmac" plus the
     * upper-cased method, so "sha1" selects HmacSHA1; the data bytes use the platform default
     * charset.
     */
    private byte[] hmacEncrypt(String data, String key, String signMethod) throws NoSuchAlgorithmException, InvalidKeyException {
        SecretKeySpec signKey = new SecretKeySpec(Base64.getDecoder().decode(key), "Hmac" + signMethod.toUpperCase());
        Mac mac = Mac.getInstance("Hmac" + signMethod.toUpperCase());
        mac.init(signKey);
        return mac.doFinal(data.getBytes());
    }

    /**
     * Sends a PUT with every field put into the body; fastjson's default serialization omits null
     * values, so only the supplied fields reach the platform.
     */
    public String updateDeviceInfo(String deviceId, String title, String desc, List<String> tags, JSONObject location, Boolean isPrivate, String authInfo, JSONObject other) {
        String url = oneNetConfig.getHost() + "/devices/" + deviceId;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        headerMap.put("Content-Type", "application/json");

        JSONObject paramJsonObj = new JSONObject();

        paramJsonObj.put("title", title);
        paramJsonObj.put("desc", desc);
        paramJsonObj.put("tags", tags);
        paramJsonObj.put("location", location);
        paramJsonObj.put("private", isPrivate);
        paramJsonObj.put("auth_info", authInfo);
        paramJsonObj.put("other", other);

        try {
            String result = HttpURLConnectionUtil.httpPut(url, headerMap, paramJsonObj.toJSONString());
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Fetches one device by its platform id and returns the raw reply, or null on failure.
     */
    public String getDeviceDetail(String deviceId) {
        String url = oneNetConfig.getHost() + "/devices/" + deviceId;
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());

        try {
            String result = HttpURLConnectionUtil.httpGet(url, headerMap);
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Reads datapoints for a device; every argument except deviceId is optional, and null ones are
     * left out of the query.
     */
    public String getDataPoints(String deviceId, String dataStreamId, String startTime, String endTime, Integer limit, Integer cursor) {
        StringBuilder urlBuilder = new StringBuilder(oneNetConfig.getHost() + "/devices/");
        urlBuilder.append(deviceId).append("/datapoints?");
        if (dataStreamId != null) {
            urlBuilder.append("datastream_id=").append(dataStreamId);
        }

        // These keys are appended in HashMap iteration order, not put order, so start, end, limit
        // and cursor may appear in any order in the URL.
        Map<String, Object> map = new HashMap<>();
        map.put("start", startTime);
        map.put("end", endTime);
        map.put("limit", limit);
        map.put("cursor", cursor);

        // Returning from the lambda skips only the current null entry; the remaining keys are
        // still processed.
        map.forEach((key, value) -> {
            if (value == null) {
                return;
            }

            // A '=' already in the builder means a parameter has been written, so '&' goes before
            // the next one; with dataStreamId null, deviceId 42, limit 10 and the rest null, the
            // URL becomes ".../devices/42/datapoints?limit=10".
            if (urlBuilder.indexOf("=") != -1) {
                urlBuilder.append("&");
            }
            urlBuilder.append(key).append("=").append(value);
        });

        // no query parameters were added: drop the trailing '?'
        if (urlBuilder.indexOf("=") == -1) {
            urlBuilder.deleteCharAt(urlBuilder.length() - 1);
        }

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());

        try {
            String result = HttpURLConnectionUtil.httpGet(urlBuilder.toString(), headerMap);
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Subscribes to, or with cancel true cancels, observation of an LwM2M resource; minDuration
     * and maxDuration map to pmin and pmax, and minValue, maxValue and thresholdValue map to gt,
     * lt and st. Null arguments drop out of the serialized body.
     */
    public String observe(String imei, Boolean cancel, Integer objectId, Integer instanceId, Integer resourceId, Integer minDuration, Integer maxDuration, Double minValue, Double maxValue, Double thresholdValue, Integer timeout) {
        String url = oneNetConfig.getHost() + "/nbiot/observe";
        JSONObject paramJsonObj = new JSONObject();

        paramJsonObj.put("imei", imei);
        paramJsonObj.put("cancel", cancel);
        paramJsonObj.put("obj_id", objectId);
        paramJsonObj.put("obj_inst_id", instanceId);
        paramJsonObj.put("res_id", resourceId);
        paramJsonObj.put("pmin", minDuration);
        paramJsonObj.put("pmax", maxDuration);
        paramJsonObj.put("gt", minValue);
        paramJsonObj.put("lt", maxValue);
        paramJsonObj.put("st", thresholdValue);
        paramJsonObj.put("timeout", timeout);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        headerMap.put("Content-Type", "application/json");

        try {
            String result = HttpURLConnectionUtil.httpPost(url, headerMap, paramJsonObj.toString());
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Reads a resource through GET /nbiot; imei and objectId are required, and a null in either
     * returns null without sending a request.
     */
    public String readResource(String imei, Integer objectId, Integer instanceId, Integer resourceId, Integer timeout) {
        log.info(">>>>> READING_RESOURCE, IMEI: [{}], OBJECT_ID: [{}], INSTANCE_ID: [{}], RESOURCE_ID: [{}], TIMEOUT: [{}]", imei, objectId, instanceId, resourceId, timeout);
        if (imei == null || objectId == null) {
            log.info(">>>>> IMEI_AND_OBJECT_ID_COULD_NOT_BE_NULL");
            return null;
        }

        // No trailing-'?' cleanup is needed here because imei and obj_id are always non-null when
        // this point is reached.
        StringBuilder urlBuilder = new StringBuilder(oneNetConfig.getHost() + "/nbiot?");
        Map<String, Object> map = new HashMap<>();
        map.put("imei", imei);
        map.put("obj_id", objectId);
        map.put("obj_inst_id", instanceId);
        map.put("res_id", resourceId);
        map.put("timeout", timeout);

        map.forEach((key, value) -> {
            if (value == null) {
                return;
            }

            if (urlBuilder.indexOf("=") != -1) {
                urlBuilder.append("&");
            }
            urlBuilder.append(key).append("=").append(value);
        });

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        headerMap.put("Content-Type", "application/json");

        try {
            String result = HttpURLConnectionUtil.httpGet(urlBuilder.toString(), headerMap);
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Writes resource values to an object instance; mode is fixed at 1 in the query, and the
     * values travel in the body.
     */
    public String writeResource(String imei, Integer objectId, Integer instanceId, Integer timeout, Map<Integer, Object> data) {
        log.info(">>>>> WRITING_RESOURCE, IMEI: [{}], OBJECT_ID: [{}], INSTANCE_ID: [{}], TIMEOUT: [{}], DATA: [{}]", imei, objectId, instanceId, timeout, data);
        if (imei == null || objectId == null) {
            log.info(">>>>> IMEI_AND_OBJECT_ID_COULD_NOT_BE_NULL");
            return null;
        }

        StringBuilder urlBuilder = new StringBuilder(oneNetConfig.getHost() + "/nbiot?");
        Map<String, Object> map = new HashMap<>();
        map.put("imei", imei);
        map.put("obj_id", objectId);
        map.put("obj_inst_id", instanceId);
        map.put("mode", 1);
        map.put("timeout", timeout);

        map.forEach((key, value) -> {
            if (value == null) {
                return;
            }

            if (urlBuilder.indexOf("=") != -1) {
                urlBuilder.append("&");
            }
            urlBuilder.append(key).append("=").append(value);
        });
        log.info(">>>>> WRITE_RESOURCE_URL: [{}]", urlBuilder);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        headerMap.put("Content-Type", "application/json");

        JSONArray paramJsonArray = new JSONArray();
        JSONObject paramJsonObj = new JSONObject();

        // Each map entry becomes {"res_id": key, "val": value}, so {5: 30L} gives
        // {"data":[{"res_id":5,"val":30}]}; a null or empty map still sends "data":[].
        if (data != null && data.size() > 0) {
            data.forEach((key, value) -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("res_id", key);
                jsonObject.put("val", value);

                paramJsonArray.add(jsonObject);
            });
        }

        paramJsonObj.put("data", paramJsonArray);
        log.info(">>>>> WRITE_RESOURCE_REQUEST_BODY: [{}]", paramJsonObj);

        try {
            String result = HttpURLConnectionUtil.httpPost(urlBuilder.toString(), headerMap, paramJsonObj.toString());
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Same request as writeResource but against /nbiot/offline, with an extra expired_time query
     * value that is left out when null.
     */
    public String writeOfflineResource(String imei, Integer objectId, Integer instanceId, String expiredTime, Integer timeout, Map<Integer, Object> data) {
        if (imei == null || objectId == null) {
            log.info(">>>>> IMEI_AND_OBJECT_ID_COULD_NOT_BE_NULL");
            return null;
        }

        StringBuilder urlBuilder = new StringBuilder(oneNetConfig.getHost() + "/nbiot/offline?");
        Map<String, Object> map = new HashMap<>();
        map.put("imei", imei);
        map.put("obj_id", objectId);
        map.put("obj_inst_id", instanceId);
        map.put("mode", 1);
        map.put("expired_time", expiredTime);
        map.put("timeout", timeout);

        map.forEach((key, value) -> {
            if (value == null) {
                return;
            }

            if (urlBuilder.indexOf("=") != -1) {
                urlBuilder.append("&");
            }
            urlBuilder.append(key).append("=").append(value);
        });
        log.info(">>>>> WRITE_OFFLINE_RESOURCE_URL: [{}]", urlBuilder);

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        headerMap.put("Content-Type", "application/json");

        JSONArray paramJsonArray = new JSONArray();
        JSONObject paramJsonObj = new JSONObject();

        if (data != null && data.size() > 0) {
            data.forEach((key, value) -> {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("res_id", key);
                jsonObject.put("val", value);

                paramJsonArray.add(jsonObject);
            });
        }

        paramJsonObj.put("data", paramJsonArray);
        log.info(">>>>> WRITE_RESOURCE_REQUEST_BODY: [{}]", paramJsonObj);

        try {
            String result = HttpURLConnectionUtil.httpPost(urlBuilder.toString(), headerMap, paramJsonObj.toString());
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }

    /**
     * Runs an execute operation on a resource and sends the command string as "args"; imei and
     * objectId are not checked here, and any null argument is simply left out of the query.
     */
    public String execute(String imei, Integer objectId, Integer instanceId, Integer resourceId, String command, Integer timeout) {
        log.info(">>>>> EXECUTING_COMMAND, IMEI: [{}], OBJECT_ID: [{}], INSTANCE_ID: [{}], RESOURCE_ID: [{}], COMMAND: [{}], TIMEOUT: [{}]", imei, objectId, instanceId, resourceId, command, timeout);
        StringBuilder urlBuilder = new StringBuilder(oneNetConfig.getHost() + "/nbiot/execute?");
        Map<String, Object> map = new HashMap<>();
        map.put("imei", imei);
        map.put("obj_id", objectId);
        map.put("obj_inst_id", instanceId);
        map.put("res_id", resourceId);
        map.put("timeout", timeout);

        map.forEach((key, value) -> {
            if (value == null) {
                return;
            }

            if (urlBuilder.indexOf("=") != -1) {
                urlBuilder.append("&");
            }
            urlBuilder.append(key).append("=").append(value);
        });

        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("api-key", oneNetConfig.getApiKey());
        headerMap.put("Content-Type", "application/json");

        JSONObject paramJsonObj = new JSONObject();
        paramJsonObj.put("args", command);

        try {
            String result = HttpURLConnectionUtil.httpPost(urlBuilder.toString(), headerMap, paramJsonObj.toString());
            log.info(">>>>> RESULT: [{}]", result);
            return result;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return null;
        }
    }
}
