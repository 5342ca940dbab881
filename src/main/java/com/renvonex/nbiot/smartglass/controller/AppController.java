/*
 * Serves the mobile app's JSON API under /app/v1: sign-up and login by password, SMS code, WeChat
 * or Apple identity, plus profile, vision, training-usage, device-binding and update queries.
 * Nearly every handler reads requestTime and decryptIV from the envelope, requires a data object,
 * echoes data.action back as reply, and for signed-in calls swaps the client's token through
 * authentication.checkToken, returning the new token and its expiry. Redis holds the shared state:
 * SMS codes with failure counters, short-lived session ids linking login steps, per-user tokens
 * and cached keys. Flows need call order: sendSMSVerificationCode before the code checks,
 * wechatLogin before setPassword, appleLogin before setPhone.
 */
package com.renvonex.nbiot.smartglass.controller;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.APPLE_LOGIN_VERIFY_PUBLIC_KEY;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.HASH_USER_TOKEN;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.PHONE_VERIFICATION_CODE;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.PHONE_VERIFICATION_CODE_FAILURES;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.RSA_PUBLIC_KEY;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.SESSION_APPLE_USER;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.SESSION_PHONE;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.USER_NEW_TOKEN;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.USER_OLD_TOKEN;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.WECHAT_ACCESS_TOKEN;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.exceptions.ClientException;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.common.Authentication;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.common.Encrypt;
import com.renvonex.nbiot.smartglass.common.PermissionEnum;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;
import com.renvonex.nbiot.smartglass.common.SMSHandler;
import com.renvonex.nbiot.smartglass.common.SMSVerificationCodeTypeEnum;
import com.renvonex.nbiot.smartglass.dao.model.AppleAccount;
import com.renvonex.nbiot.smartglass.dao.model.CustomerServe;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.DeviceUsageRecord;
import com.renvonex.nbiot.smartglass.dao.model.IosUpdate;
import com.renvonex.nbiot.smartglass.dao.model.TrainTime;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.dao.model.UsualProblem;
import com.renvonex.nbiot.smartglass.dao.model.VisionRecord;
import com.renvonex.nbiot.smartglass.dao.model.WechatUser;
import com.renvonex.nbiot.smartglass.interceptor.RequestLimit;
import com.renvonex.nbiot.smartglass.service.AppleAccountService;
import com.renvonex.nbiot.smartglass.service.CustomerServeService;
import com.renvonex.nbiot.smartglass.service.DeviceService;
import com.renvonex.nbiot.smartglass.service.DeviceUsageRecordService;
import com.renvonex.nbiot.smartglass.service.IosUpdateService;
import com.renvonex.nbiot.smartglass.service.TrainTimeService;
import com.renvonex.nbiot.smartglass.service.UserDeviceService;
import com.renvonex.nbiot.smartglass.service.UserService;
import com.renvonex.nbiot.smartglass.service.UsualProblemService;
import com.renvonex.nbiot.smartglass.service.VisionRecordService;
import com.renvonex.nbiot.smartglass.service.WechatUserService;
import com.renvonex.nbiot.smartglass.util.AppleLoginVerifyPublicKeyUtil;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.HttpURLConnectionUtil;
import com.renvonex.nbiot.smartglass.util.IOUtil;
import com.renvonex.nbiot.smartglass.util.JWTUtil;
import com.renvonex.nbiot.smartglass.util.MD5Util;
import com.renvonex.nbiot.smartglass.util.RegexUtil;
import com.renvonex.nbiot.smartglass.util.StringUtil;
import com.renvonex.nbiot.smartglass.youdan.YoudanConfig;
import com.renvonex.nbiot.smartglass.youdan.YoudanHandler;

import java.io.File;
import java.io.IOException;
import java.lang.module.ModuleDescriptor.Version;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/app/v1")
public class AppController
{
    private static final Logger LOG = LoggerFactory.getLogger(AppController.class);
    //短信验证码允许输错的次数，达到后验证码作废
    private static final int SMS_VERIFICATION_CODE_MAX_FAILURES = 5;

    //短信处理器
    @Autowired
    private SMSHandler smsHandler;
    //Redis操作器
    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    //参数配置
    @Autowired
    private Config config;
    //用户Service
    @Autowired
    private UserService userService;
    //请求验证组件
    @Autowired
    private Authentication authentication;
    //用户_设备Service
    @Autowired
    private UserDeviceService userDeviceService;
    //视力Service
    @Autowired
    private VisionRecordService visionRecordService;
    //训练时间Service
    @Autowired
    private TrainTimeService trainTimeService;
    //常见问题Service
    @Autowired
    private UsualProblemService usualProblemService;
    //客服电话Service
    @Autowired
    private CustomerServeService customerServeService;
    //有蛋接口工具类
    @Autowired
    private YoudanHandler youdanHandler;
    //有蛋接口配置参数
    @Autowired
    private YoudanConfig youdanConfig;
    //苹果账户Service
    @Autowired
    private AppleAccountService appleAccountService;
    //设备使用记录Service
    @Autowired
    private DeviceUsageRecordService deviceUsageRecordService;
    //设备Service
    @Autowired
    private DeviceService deviceService;
    //iOS版本更新Service
    @Autowired
    private IosUpdateService iosUpdateService;
    //微信用户Service
    @Autowired
    private WechatUserService wechatUserService;

    /**
     * 上传文件
     *
     * @param req
     * @return
     */
    @PostMapping("/upload")
    @ResponseBody
    public Object upload(HttpServletRequest req) {
        String filename = req.getParameter("filename");
        LOG.info(">>>>> FILENAME: [{}]", filename);
        Map<String, String> map = new HashMap<>();
        map.put("filename", filename);
        //检验token，拦截非法请求，并下发新的token
        String newToken = authentication.checkToken(req.getParameter("userId"), req.getParameter("token"));
        // checkToken answers null for a rejected token and otherwise the token the client must use
        // next; this handler returns the plain map rather than a Result.
        if (newToken == null) {
            map.put("uploaded", "FAIL");
            return map;
        }
        map.put("token", newToken);
        // uploaded is set to SUCCESS before the write so the catch block below only has to
        // overwrite it with FAIL.
        map.put("uploaded", "SUCCESS");
        //只保留文件名，防止写到目标目录之外
        String safeFilename = filename == null ? null : new File(filename).getName();
        try {
            ServletInputStream inputStream = req.getInputStream();
            // The disk path and the returned url share safeFilename, so the url names the file
            // just written; a parameter of "a/b/pic.png" ends up as "pic.png" in both, and two
            // uploads with the same name target the same file.
            IOUtil.writeStream2File(inputStream, "/home/appuser/app/yunying/product/image/temp/image/" + safeFilename);
            map.put("url", "https://files.example:9449/image/" + safeFilename);
            inputStream.close();
            LOG.info(">>>>> UPLOAD_SUCCESS");
        } catch (IOException e) {
            LOG.info(">>>>> UPLOAD_FAIL");
            map.put("uploaded", "FAIL");
            ErrorPrintUtil.printErrorMsg(LOG, e);
        }
        return map;
    }

    /**
     * 获取RSA公钥
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getRSAPublicKey")
    @ResponseBody
    public Object getRSAPublicKey(@RequestBody JSONObject reqJsonObj) {
        LOG.info(">>>>> REQUEST_PARAM: [{}]", reqJsonObj);
        JSONObject dataJsonObj = new JSONObject();
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        // The value is one JSON string holding rsaPublicKey and expireTime; when the Redis key is
        // absent both fields are left out of the reply instead of reporting an error.
        String rsaPublicKeyJson = ops.get(RSA_PUBLIC_KEY);
        if (rsaPublicKeyJson != null) {
            JSONObject keyJsonObj = JSON.parseObject(rsaPublicKeyJson);
            dataJsonObj.put("rsaPublicKey", keyJsonObj.get("rsaPublicKey"));
            dataJsonObj.put("expireTime", keyJsonObj.get("expireTime"));
        }
        JSONObject reqDataJsonObj = reqJsonObj.getJSONObject("data");
        // reply echoes data.action like the other endpoints, but here a missing data object yields
        // a null reply rather than INVALID_AES_DATA.
        dataJsonObj.put("reply", reqDataJsonObj == null ? null : reqDataJsonObj.get("action"));
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("data", dataJsonObj);
        // Unlike the @Encrypt handlers this Result passes no decryptIV, and the fields sit one
        // level deeper under a "data" key.
        return new Result(ResultEnum.SUCCESS, reqJsonObj.getString("requestTime"), jsonObject);
    }

    /**
     * 发送短信验证码
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/sendSMSVerificationCode")
    @Encrypt
    @RequestLimit(countLimit = 10, duration = 60 * 60 * 1000)
    @ResponseBody
    public Object sendSMSVerificationCode(@RequestBody JSONObject reqJsonObj) {
        // The @RequestLimit above allows 10 calls per 60 * 60 * 1000 = 3,600,000 ms, one hour. The
        // code is generated only after the phone, the type and the account state pass, and it is
        // stored only after the SMS was accepted.
        LOG.info(">>>>> SEND_SMS_VERIFICATION_CODE_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        // Each @Encrypt handler answers a missing decryptIV with the short two-argument Result,
        // which carries no response body; the longer form used after the data check also passes
        // responseJsonObj, requestTime and decryptIV.
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            // requireNonNull turns a missing data field into an exception, as does a value
            // fastjson cannot read as an object, so both answer INVALID_AES_DATA.
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String phone = dataJsonObj.getString("phone");
        // isNullOrBlank runs first, so validatePhone is reached here only with a non-blank value.
        if (StringUtil.isNullOrBlank(phone) || !RegexUtil.validatePhone(phone)) {
            return new Result(ResultEnum.INVALID_PHONE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String type = dataJsonObj.getString("type");
        // type is also upper-cased into the Redis key below, so this check limits the key names to
        // the enum's types.
        if (!SMSVerificationCodeTypeEnum.getAllType().contains(type)) {
            return new Result(ResultEnum.INVALID_TYPE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // Codes go only to phones that already have a user row. REGISTER also requires a null
        // password and LOGIN a non-blank one, while any other type needs only the row. A stored
        // password of "" therefore answers REGISTER_ALREADY for REGISTER and ACCOUNT_NOT_EXIST for
        // LOGIN.
        User userByPhone = userService.findByPhone(phone);
        if (userByPhone == null) {
            return new Result(ResultEnum.PLEASE_REGISTER_ON_YOUDAN_FIRST, requestTime, responseJsonObj, requestTime, decryptIV);
        } else if (SMSVerificationCodeTypeEnum.REGISTER.getType().equals(type)) {
            if (userByPhone.getPassword() != null) {
                return new Result(ResultEnum.REGISTER_ALREADY, requestTime, responseJsonObj, requestTime, decryptIV);
            }
        } else if (SMSVerificationCodeTypeEnum.LOGIN.getType().equals(type)) {
            if (StringUtil.isNullOrBlank(userByPhone.getPassword())) {
                return new Result(ResultEnum.ACCOUNT_NOT_EXIST, requestTime, responseJsonObj, requestTime, decryptIV);
            }
        }

        // SecureRandom.nextInt(10000) yields 0..9999 and the loop left-pads with zeros to exactly
        // four digits: 42 becomes "0042", 7315 stays "7315".
        StringBuilder smsVerificationCode = new StringBuilder(String.valueOf(new SecureRandom().nextInt(10000)));
        int len = 4 - smsVerificationCode.length();
        for (int i = 0; i < len; i++) {
            smsVerificationCode.insert(0, "0");
        }
        try {
            // A false return or a ClientException ends here before Redis is touched, so any
            // earlier code and its failure count stay as they were.
            if (!smsHandler.sendVerificationCodeSMS(phone, smsVerificationCode.toString())) {
                return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
            }
        } catch (ClientException e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        // The key TYPE + "_" + PHONE_VERIFICATION_CODE + phone is rebuilt the same way by
        // checkSMSVerification and by the handlers that delete a used code; the value expires
        // after smsValidDuration minutes.
        ops.set(type.toUpperCase() + "_" + PHONE_VERIFICATION_CODE + phone, smsVerificationCode.toString(),
                Duration.ofMinutes(config.getSmsValidDuration()));
        // Clearing the failure counter gives every newly sent code the full
        // SMS_VERIFICATION_CODE_MAX_FAILURES attempts.
        redisTemplate.delete(type.toUpperCase() + "_" + PHONE_VERIFICATION_CODE_FAILURES + phone);
        // expireTime is an epoch-millisecond estimate of the Redis expiry; with smsValidDuration 5
        // it is now plus 300000 ms.
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getSmsValidDuration() * 60 * 1000);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 注册
     *
     * @param reqJsonObj
     * @return
     */
    public Object register(@RequestBody JSONObject reqJsonObj) {
        // Completes sign-up for a phone whose user row exists without a password: validates input,
        // consumes a REGISTER SMS code, then writes a salted hash into that row.
        LOG.info(">>>>> REGISTER_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String phone = dataJsonObj.getString("phone");
        //非法手机号
        if (!RegexUtil.validatePhone(phone)) {
            return new Result(ResultEnum.INVALID_PHONE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String password = dataJsonObj.getString("password");
        //密码为空
        if (StringUtil.isNullOrBlank(password)) {
            return new Result(ResultEnum.NOT_ALLOW_BLANK_PASSWORD, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //密码长度不在[8,50]
        if (password.length() < 8 || password.length() > 50) {
            return new Result(ResultEnum.INVALID_PASSWORD_LENGTH, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String smsVerificationCode = dataJsonObj.getString("smsVerificationCode");
        //验证短信验证码
        if (!checkSMSVerification(phone, SMSVerificationCodeTypeEnum.REGISTER.getType(), smsVerificationCode)) {
            return new Result(ResultEnum.INVALID_SMS_VERIFICATION_CODE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        User userByPhone = userService.findByPhone(phone);
        //不存在
        if (userByPhone == null) {
            return new Result(ResultEnum.PLEASE_REGISTER_ON_YOUDAN_FIRST, requestTime, responseJsonObj, requestTime, decryptIV);
        } else if (userByPhone.getPassword() != null) {
            //账户已被注册
            return new Result(ResultEnum.DUPLICATE_PHONE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        User user = new User();
        user.setPhone(phone);
        // The salt is a random UUID with its dashes removed, 32 hex characters. The stored
        // password is MD5Util.encrypt of trimmed password followed by salt; login, forgotPassword
        // and updatePassword rebuild that concatenation to compare or replace it.
        String salt = UUID.randomUUID().toString().replaceAll("-", "");
        try {
            user.setPassword(MD5Util.encrypt((password.trim() + salt).getBytes()));
        } catch (NoSuchAlgorithmException e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        user.setSalt(salt);
        user.setCreateTime(Clock.systemUTC().instant().toString());
        int affect;
        try {
            // The row is updated by phone, not inserted, because it must already exist; affect
            // counts the rows changed and zero answers FAILED.
            affect = userService.update(user, new QueryWrapper<User>().lambda()
                    .eq(User::getPhone, phone));
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        if (affect > 0) {
            // The REGISTER code is removed only after a successful update, so a failed write
            // leaves it usable until it expires.
            redisTemplate.delete(SMSVerificationCodeTypeEnum.REGISTER.getType().toUpperCase() + "_" + PHONE_VERIFICATION_CODE + phone);
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        } else {
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
    }

    /**
     * 微信登录
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/wechatLogin")
    @Encrypt
    @ResponseBody
    public Object wechatLogin(@RequestBody JSONObject reqJsonObj) {
        // Exchanges a WeChat authorization code for a union id, asks youdanHandler for that user's
        // info and keeps a local WechatUser. A user row matching the returned mobile gets a token
        // directly; otherwise a set-password session is opened for setPassword.
        LOG.info(">>>>> WECHAT_LOGIN_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String code = dataJsonObj.getString("code");
        try {
            // getWechatUserUnionId answers null when its HTTP call or parsing throws or when the
            // reply lacks access_token or union_id.
            String unionId = getWechatUserUnionId(code);
            if (unionId == null) {
                return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
            }
            String youdanUserJson = youdanHandler.getUserInfo(unionId);
            WechatUser wechatUser = JSON.parseObject(youdanUserJson, WechatUser.class);
            // The local WechatUser lookup and create run before youdanUserJson is tested for null,
            // and a failed create is only logged, so the login continues either way.
            List<WechatUser> wechatUsers = wechatUserService.find(new QueryWrapper<WechatUser>().lambda()
                    .eq(WechatUser::getUnionid, unionId));
            if (wechatUsers == null || wechatUsers.size() == 0) {
                try {
                    wechatUserService.create(wechatUser);
                } catch (Exception e) {
                    ErrorPrintUtil.printErrorMsg(LOG, e);
                }
            }
            //未注册有蛋，提示去有蛋网站注册
            if (youdanUserJson == null) {
                // The error reply carries config's zhuoyunWechatPublic value next to the
                // PLEASE_REGISTER_ON_YOUDAN_FIRST code.
                responseJsonObj.put("zhuoyunPublic", config.getZhuoyunWechatPublic());
                return new Result(ResultEnum.PLEASE_REGISTER_ON_YOUDAN_FIRST, requestTime, responseJsonObj, requestTime, decryptIV);
            }
            JSONObject youdanUserJsonObj = JSON.parseObject(youdanUserJson);
            String mobile = youdanUserJsonObj.getString("mobile");
            // The account is chosen by the mobile in youdanHandler's reply; the request data
            // carries no phone for this flow.
            User userByPhone = userService.findByPhone(mobile);
            // needSetPassword defaults to false and flips to true only on the session branch
            // below.
            responseJsonObj.put("needSetPassword", false);
            ValueOperations<String, String> ops = redisTemplate.opsForValue();
            //账户存在，免密码登录，下发有效token
            if (userByPhone != null) {
                putTokenInRedisInitResponse(responseJsonObj, userByPhone.getUserId());
                setPermissions(responseJsonObj, userByPhone.getUserId());
                return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
            }
            responseJsonObj.put("needSetPassword", true);
            responseJsonObj.put("phone", mobile);
            // The session id maps to the mobile in Redis for setPasswordSessionTimeout minutes,
            // and setPassword later requires this id together with the same phone; with a
            // 10-minute timeout sessionExpireTime is now plus 600000 ms.
            String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
            responseJsonObj.put("sessionId", sessionId);
            responseJsonObj.put("sessionExpireTime", System.currentTimeMillis() + config.getSetPasswordSessionTimeout() * 60 * 1000);
            ops.set(SESSION_PHONE + sessionId, mobile, Duration.ofMinutes(config.getSetPasswordSessionTimeout()));
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
    }

    /**
     * 获取微信用户标识
     *
     * @param code
     * @return
     */
    private String getWechatUserUnionId(String code) {
        // The replace calls bind to the path literal before it is appended to wechatHost, so only
        // the APPID, SECRET and CODE placeholders in the query are substituted. A null code makes
        // replace throw outside the try block, which wechatLogin's catch turns into FAILED.
        String url = config.getWechatHost() + "/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code"
                .replace("APPID", config.getWechatAppId())
                .replace("SECRET", config.getWechatAppSecret())
                .replace("CODE", code);
        try {
            String result = HttpURLConnectionUtil.httpGet(url, null);
            LOG.info(">>>>> GET_ACCESS_TOKEN_RESULT: [{}]", result);
            // A null or blank reply is handed straight back to the caller unchanged.
            if (StringUtil.isNullOrBlank(result)) {
                return result;
            }
            JSONObject resultJsonObj = JSON.parseObject(result);
            String accessToken = resultJsonObj.getString("access_token");
            // Both access_token and union_id must be present and non-blank; either one missing
            // yields null.
            String unionId = resultJsonObj.getString("union_id");
            if (StringUtil.isNullOrBlank(accessToken) || StringUtil.isNullOrBlank(unionId)) {
                return null;
            }
            String expiresIn = resultJsonObj.getString("expires_in");
            ValueOperations<String, String> opsForValue = redisTemplate.opsForValue();
            // The access token is cached under WECHAT_ACCESS_TOKEN for expires_in seconds, "7200"
            // meaning two hours; a missing or non-numeric expires_in makes parseInt throw, which
            // the catch below turns into null.
            opsForValue.set(WECHAT_ACCESS_TOKEN, accessToken, Integer.parseInt(expiresIn), TimeUnit.SECONDS);
            return unionId;
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return null;
        }
    }

    /**
     * 设置密码
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/setPassword")
    @Encrypt
    @ResponseBody
    public Object setPassword(@RequestBody JSONObject reqJsonObj) {
        // Second step after a wechatLogin reply with needSetPassword true: a live session id plus
        // the matching phone lets the client create the user row with a salted password and
        // receive a token at once.
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String password = dataJsonObj.getString("password");
        //密码为空
        if (StringUtil.isNullOrBlank(password)) {
            return new Result(ResultEnum.NOT_ALLOW_BLANK_PASSWORD, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //密码长度不在[8,50]
        if (password.length() < 8 || password.length() > 50) {
            return new Result(ResultEnum.INVALID_PASSWORD_LENGTH, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String sessionId = dataJsonObj.getString("sessionId");
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        String redisPhone = ops.get(SESSION_PHONE + sessionId);
        // A missing or expired session answers SESSION_TIME_OUT, while a live session whose phone
        // differs from the one sent answers INVALID_SESSION_ID.
        if (redisPhone == null) {
            return new Result(ResultEnum.SESSION_TIME_OUT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String phone = dataJsonObj.getString("phone");
        if (!redisPhone.equals(phone)) {
            return new Result(ResultEnum.INVALID_SESSION_ID, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        User user = new User();
        user.setPhone(phone);
        String salt = UUID.randomUUID().toString().replaceAll("-", "");
        user.setSalt(salt);
        try {
            user.setPassword(MD5Util.encrypt((password.trim() + salt).getBytes()));
            // create inserts a new row; the token and permissions then read user.getUserId() from
            // the same object, so they depend on the insert setting the id on it.
            int affect = userService.create(user);
            if (affect > 0) {
                putTokenInRedisInitResponse(responseJsonObj, user.getUserId());
                setPermissions(responseJsonObj, user.getUserId());
                return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
            }
        } catch (NoSuchAlgorithmException e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
        }
        // Reached when create affects no rows or the hash algorithm is unavailable.
        return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 登录
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/login")
    @Encrypt
    @ResponseBody
    public Object login(@RequestBody JSONObject reqJsonObj) {
        // Accepts either a password or an SMS code. When both are present the password is checked
        // and the code is ignored; when only the code is present it must match a LOGIN code in
        // Redis.
        LOG.info(">>>>> LOGIN_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String phone = dataJsonObj.getString("phone");
        //非法手机号
        if (!RegexUtil.validatePhone(phone)) {
            return new Result(ResultEnum.INVALID_PHONE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String password = dataJsonObj.getString("password");
        String smsVerificationCode = dataJsonObj.getString("smsVerificationCode");
        //密码和短信验证码都为空
        if (StringUtil.isNullOrBlank(password) && StringUtil.isNullOrBlank(smsVerificationCode)) {
            return new Result(ResultEnum.LACK_OF_PASSWORD_OR_SMS_VERIFICATION_CODE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // ACCOUNT_NOT_EXIST here only means no row for the phone; whether a password is set
        // matters only in the password branch.
        User user = userService.findByPhone(phone);
        //账户不存在
        if (user == null) {
            return new Result(ResultEnum.ACCOUNT_NOT_EXIST, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        if (!StringUtil.isNullOrBlank(password)) {
            try {
                // The input is trimmed before hashing: " secret12 " is checked as MD5Util.encrypt
                // of "secret12" followed by the stored salt, which must equal the stored hash.
                if (!MD5Util.encrypt((password.trim() + user.getSalt()).getBytes()).equals(user.getPassword())) {
                    return new Result(ResultEnum.PASSWORD_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
                }
            } catch (NoSuchAlgorithmException e) {
                ErrorPrintUtil.printErrorMsg(LOG, e);
            }
        } else if (!checkSMSVerification(phone, SMSVerificationCodeTypeEnum.LOGIN.getType(), smsVerificationCode)) {
            //验证短信验证码
            return new Result(ResultEnum.INVALID_SMS_VERIFICATION_CODE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //登录成功，下发有效token
        putTokenInRedisInitResponse(responseJsonObj, user.getUserId());
        // setPermissions adds permissions only for hosts or users without device rows. The LOGIN
        // code key below is removed after password logins too, voiding any code still pending for
        // this phone.
        setPermissions(responseJsonObj, user.getUserId());
        //删除短信验证码
        redisTemplate.delete(SMSVerificationCodeTypeEnum.LOGIN.getType().toUpperCase() + "_" + PHONE_VERIFICATION_CODE + phone);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 设置用户是操作者或观察者,目前有权限写入验光数据和内购的是操作者
     *
     * @param responseJsonObj
     * @param userId
     */
    private void setPermissions(JSONObject responseJsonObj, Long userId) {
        // Only the first UserDevice row is inspected. A user with no rows, or whose first row is a
        // host, gets both SAVE_OPTOMETRY_DATA and PURCHASE; any other user gets no permissions key
        // at all, not an empty list.
        List<UserDevice> userDevices = userDeviceService.find(new QueryWrapper<UserDevice>().lambda()
                .eq(UserDevice::getUserId, userId));
        if (userDevices == null || userDevices.size() == 0 || userDevices.get(0).getIsHost()) {
            responseJsonObj.put("permissions", Arrays.asList(PermissionEnum.SAVE_OPTOMETRY_DATA, PermissionEnum.PURCHASE));
        }
    }

    /**
     * Redis哈希存储(token+生成时间)，返回token+过期时间等信息
     *
     * @param ops
     * @param responseJsonObj
     * @param userId
     */
    private void putTokenInRedisInitResponseBak(HashOperations<String, String, String> ops, JSONObject responseJsonObj, Long userId) {
        // Keeps tokens in the single Redis hash HASH_USER_TOKEN, one field per user id holding
        // JSON {nToken, nTime}; the field carries no TTL, and the expireTime sent back is nTime
        // plus tokenExpire hours.
        String token = UUID.randomUUID().toString().replaceAll("-", "");
        JSONObject tokenJsonObj = new JSONObject();
        tokenJsonObj.put("nToken", token);
        long now = System.currentTimeMillis();
        tokenJsonObj.put("nTime", now);
        ops.put(HASH_USER_TOKEN, String.valueOf(userId), tokenJsonObj.toString());
        responseJsonObj.put("userId", userId);
        responseJsonObj.put("token", token);
        responseJsonObj.put("expireTime", now + config.getTokenExpire() * 60L * 60L * 1000L);
    }

    /**
     * Redis存储(TTL)，返回token+过期时间等信息
     *
     * @param responseJsonObj
     * @param userId
     */
    private void putTokenInRedisInitResponse(JSONObject responseJsonObj, Long userId) {
        // Each call overwrites USER_NEW_TOKEN + userId, so a new login replaces the value stored
        // there before. The Redis TTL and the reported expireTime both come from tokenExpire
        // hours; 24 gives now plus 86400000 ms.
        String token = UUID.randomUUID().toString().replaceAll("-", "");
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        ops.set(USER_NEW_TOKEN + userId, token, Duration.ofHours(config.getTokenExpire()));
        responseJsonObj.put("userId", userId);
        responseJsonObj.put("token", token);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
    }

    /**
     * 苹果登录
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/appleLogin")
    @Encrypt
    @ResponseBody
    public Object appleLogin(@RequestBody JSONObject reqJsonObj) {
        // Signs in with an Apple identity token: the header supplies kid, verifyAppleLogin checks
        // the token against the matching key and returns the payload's sub. A sub already bound to
        // an AppleAccount gets a token; otherwise a session is opened for setPhone.
        LOG.info(">>>>> APPLE_LOGIN_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        responseJsonObj.put("needSetPhone", false);
        String identityToken = dataJsonObj.getString("identityToken");
        // The token is split on dots as header.payload.signature; the first segment is
        // Base64-decoded into JSON to read kid, and the second is handed on to verifyAppleLogin.
        String[] identityTokens = identityToken.split("\\.");
        JSONObject headerJsonObj = JSON.parseObject(new String(Base64.decodeBase64(identityTokens[0])));
        LOG.info(">>>>> HEADER: [{}]", headerJsonObj);
        String kid = headerJsonObj.getString("kid");
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        String sub = verifyAppleLogin(identityToken, kid, identityTokens[1], ops);
        if (sub == null) {
            return new Result(ResultEnum.APPLE_VERIFY_FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        AppleAccount appleAccount = appleAccountService.findByAppleUserId(sub);
        if (appleAccount != null) {
            //已绑定，返回客户端信息
            putTokenInRedisInitResponse(responseJsonObj, appleAccount.getUserId());
            setPermissions(responseJsonObj, appleAccount.getUserId());
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String sessionId = UUID.randomUUID().toString().replaceAll("-", "");
        // The session maps sessionId to the Apple sub for setPhoneSessionTimeout minutes;
        // sessionExpireTime reports the same span in epoch milliseconds.
        ops.set(SESSION_APPLE_USER + sessionId, sub, Duration.ofMinutes(config.getSetPhoneSessionTimeout()));
        responseJsonObj.put("needSetPhone", true);
        responseJsonObj.put("sessionId", sessionId);
        responseJsonObj.put("sessionExpireTime", System.currentTimeMillis() + config.getSetPhoneSessionTimeout() * 60 * 1000);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 验证苹果登录
     *
     * @param identityToken
     * @param kid
     * @param payload
     * @param ops
     */
    private String verifyAppleLogin(String identityToken, String kid, String payload, ValueOperations<String, String> ops) {
        // iss, aud and sub are read from the payload before any verification and handed to
        // JWTUtil.verify together with the RSA key built from the matching key's n and e.
        JSONObject payloadJsonObj = JSON.parseObject(new String(Base64.decodeBase64(payload)));
        LOG.info(">>>>> PAYLOAD: [{}]", payloadJsonObj);
        String iss = payloadJsonObj.getString("iss");
        String aud = payloadJsonObj.getString("aud");
        String sub = payloadJsonObj.getString("sub");
        // Keys are read from Redis first and fetched through AppleLoginVerifyPublicKeyUtil on a
        // miss; either way they are written back with no expiry, so the cached set persists, and a
        // null fetch throws from requireNonNull.
        String publicKeysJson = ops.get(APPLE_LOGIN_VERIFY_PUBLIC_KEY);
        if (publicKeysJson == null) {
            publicKeysJson = AppleLoginVerifyPublicKeyUtil.fetchPublicKey();
        }
        ops.set(APPLE_LOGIN_VERIFY_PUBLIC_KEY, Objects.requireNonNull(publicKeysJson));
        JSONArray publicKeys = JSON.parseObject(publicKeysJson).getJSONArray("keys");
        // Each key whose kid matches is tried; the first passing verification returns sub, while
        // no match or no passing key yields null, which appleLogin reports as APPLE_VERIFY_FAILED.
        for (Object key : publicKeys) {
            JSONObject keyJsonObj = (JSONObject) key;
            if (keyJsonObj.getString("kid").equals(kid)) {
                String n = keyJsonObj.getString("n");
                String e = keyJsonObj.getString("e");
                if (JWTUtil.verify(JWTUtil.getPublicKey(n, e), identityToken, iss, aud, sub)) {
                    return sub;
                }
            }
        }
        return null;
    }

    /**
     * 设置手机号
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/setPhone")
    @Encrypt
    @ResponseBody
    public Object setPhone(@RequestBody JSONObject reqJsonObj) {
        // Second step after an appleLogin reply with needSetPhone true: binds the Apple user id
        // stored under the session to the user row found by phone, then issues that user's token.
        LOG.info(">>>>> SET_PHONE_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String sessionId = dataJsonObj.getString("sessionId");
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        String appleUserId = ops.get(SESSION_APPLE_USER + sessionId);
        if (appleUserId == null) {
            //会话不合法
            return new Result(ResultEnum.INVALID_SESSION_ID, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String phone = dataJsonObj.getString("phone");
        User user = userService.findByPhone(phone);
        if (user == null) {
            //有蛋没注册，提示去注册
            return new Result(ResultEnum.PLEASE_REGISTER_ON_YOUDAN_FIRST, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // The AppleAccount row stores user id, Apple user id and the creation time as an ISO-8601
        // UTC instant; zero rows affected answers FAILED.
        int affect = appleAccountService.create(new AppleAccount(user.getUserId(), appleUserId, Clock.systemUTC().instant().toString()));
        if (affect > 0) {
            putTokenInRedisInitResponse(responseJsonObj, user.getUserId());
            setPermissions(responseJsonObj, user.getUserId());
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 登出
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/logout")
    @Encrypt
    @ResponseBody
    public Object logout(@RequestBody JSONObject reqJsonObj) {
        // Checks the token, then removes the user's token keys from Redis.
        LOG.info(">>>>> LOGOUT_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String userId = dataJsonObj.getString("userId");
        String token = dataJsonObj.getString("token");
        //检验token，拦截非法请求
        if (authentication.checkToken(userId, token) == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // Both the current and the previous token keys are deleted, so neither value stays in
        // Redis for this user after logout.
        redisTemplate.delete(USER_NEW_TOKEN + userId);
        redisTemplate.delete(USER_OLD_TOKEN + userId);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 忘记密码
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("forgotPassword")
    @Encrypt
    @ResponseBody
    public Object forgotPassword(@RequestBody JSONObject reqJsonObj) {
        // Resets the password of an existing user after a FORGOT_PASSWORD SMS code, reusing the
        // salt already stored for that user.
        LOG.info(">>>>> FORGOT_PASSWORD_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String phone = dataJsonObj.getString("phone");
        //非法手机号
        if (!RegexUtil.validatePhone(phone)) {
            // This invalid-phone reply uses the short two-argument form, so it carries no response
            // body.
            return new Result(ResultEnum.INVALID_PHONE, requestTime);
        }
        // A correct code is not deleted by checkSMSVerification, so when the new password is then
        // rejected for blankness or length the same code can be sent again with a valid one.
        String smsVerificationCode = dataJsonObj.getString("smsVerificationCode");
        //验证短信验证码
        if (!checkSMSVerification(phone, SMSVerificationCodeTypeEnum.FORGOT_PASSWORD.getType(), smsVerificationCode)) {
            return new Result(ResultEnum.INVALID_SMS_VERIFICATION_CODE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String password = dataJsonObj.getString("password");
        //密码为空
        if (StringUtil.isNullOrBlank(password)) {
            return new Result(ResultEnum.NOT_ALLOW_BLANK_PASSWORD, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //密码长度不在[8,50]
        if (password.length() < 8 || password.length() > 50) {
            return new Result(ResultEnum.INVALID_PASSWORD_LENGTH, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        User user = userService.findByPhone(phone);
        //账户不存在
        if (user == null) {
            //有蛋未注册，提示去有蛋网站先注册
            return new Result(ResultEnum.PLEASE_REGISTER_ON_YOUDAN_FIRST, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        try {
            // The new hash uses the stored salt, so only the password column changes; the
            // FORGOT_PASSWORD code is removed only after the update succeeds.
            password = MD5Util.encrypt((password.trim() + user.getSalt()).getBytes());
            userService.updatePassword(password, user.getUserId());
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        redisTemplate.delete(SMSVerificationCodeTypeEnum.FORGOT_PASSWORD.getType().toUpperCase() + "_" + PHONE_VERIFICATION_CODE + phone);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 修改密码
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("updatePassword")
    @Encrypt
    @ResponseBody
    public Object updatePassword(@RequestBody JSONObject reqJsonObj) {
        // Changes the password of the user found by phone once the current password matches its
        // stored hash; the salt is kept.
        LOG.info(">>>>> UPDATE_PASSWORD_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        String phone = dataJsonObj.getString("phone");
        //非法手机号
        if (!RegexUtil.validatePhone(phone)) {
            return new Result(ResultEnum.INVALID_PHONE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String newPassword = dataJsonObj.getString("newPassword");
        //密码为空
        if (StringUtil.isNullOrBlank(newPassword)) {
            return new Result(ResultEnum.NOT_ALLOW_BLANK_PASSWORD, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //密码长度不在[8,50]
        if (newPassword.length() < 8 || newPassword.length() > 50) {
            return new Result(ResultEnum.INVALID_PASSWORD_LENGTH, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        User user = userService.findByPhone(phone);
        //账户不存在
        if (user == null) {
            //有蛋未注册，提示去有蛋网站先注册
            return new Result(ResultEnum.PLEASE_REGISTER_ON_YOUDAN_FIRST, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // A missing current password makes trim throw inside the try below, which answers FAILED
        // rather than PASSWORD_NOT_CORRECT.
        String password = dataJsonObj.getString("password");
        try {
            if (!MD5Util.encrypt((password.trim() + user.getSalt()).getBytes()).equals(user.getPassword())) {
                return new Result(ResultEnum.PASSWORD_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
            }
            password = MD5Util.encrypt((newPassword.trim() + user.getSalt()).getBytes());
            userService.updatePassword(password, user.getUserId());
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取简单信息
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getSimpleInfo")
    @Encrypt
    @ResponseBody
    public Object getSimpleInfo(@RequestBody JSONObject reqJsonObj) {
        // Merges the caller's own profile with vision and training figures belonging to the host
        // user of the caller's device.
        LOG.info(">>>>> GET_SIMPLE_INFO_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        // String.valueOf on a null Long yields the text "null", which is what checkToken receives
        // when userId is missing.
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        // expireTime is recomputed from tokenExpire hours for the rotated token, e.g. 24 gives now
        // plus 86400000 ms.
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        List<User> users = userService.find(new QueryWrapper<User>().lambda()
                .eq(User::getUserId, userId));
        if (users == null || users.size() == 0) {
            //用户不存在
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        User user = users.get(0);
        // userId is cleared so fastjson, which leaves null fields out by default, omits it from
        // the merged JSON.
        user.setUserId(null);
        if (user.getNickName() == null) {
            user.setNickName(config.getDefaultNickName());
        }
        if (user.getAvatar() == null) {
            user.setAvatar(config.getDefaultAvatar());
        }
        // putAll copies the serialized User properties into the top level of the response, beside
        // reply, token and expireTime.
        responseJsonObj.putAll(JSON.parseObject(JSON.toJSONString(user)));
        Long hostUserId = userDeviceService.findHost(userId);
        // Zero defaults keep these keys present when there is no host or no TrainTime row.
        responseJsonObj.put("leftTime", 0d);
        responseJsonObj.put("usedTime", 0d);
        responseJsonObj.put("rewardPoints", 0);
        if (hostUserId == null) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // From here on the data belongs to hostUserId, not the caller, so a non-host user sees the
        // host's figures.
        VisionRecord visionRecord = visionRecordService.findLatestByUserId(hostUserId);
        if (visionRecord != null) {
            responseJsonObj.put("leftEyeDegree", visionRecord.getLeftEyeDegree());
            responseJsonObj.put("rightEyeDegree", visionRecord.getRightEyeDegree());
        }
        List<TrainTime> trainTimes = trainTimeService.find(new QueryWrapper<TrainTime>().lambda()
                .eq(TrainTime::getUserId, hostUserId));
        if (trainTimes != null && trainTimes.size() > 0) {
            TrainTime trainTime = trainTimes.get(0);
            // TrainTime fields are merged first and leftTime and usedTime then overwritten in
            // hours, e.g. 95 minutes becomes 1.6.
            responseJsonObj.putAll(JSON.parseObject(JSON.toJSONString(trainTime)));
            responseJsonObj.put("leftTime", minute2Hour(trainTime.getLeftTime()));
            responseJsonObj.put("usedTime", minute2Hour(trainTime.getUsedTime()));
        }
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 分钟转换成小时，保留一位小数
     *
     * @param minute
     * @return
     */
    private double minute2Hour(double minute) {
        // Divides by 60 and rounds half-up to one decimal through BigDecimal: 95 gives 1.5833 and
        // then 1.6, 45 gives exactly 0.75 and then 0.8.
        return BigDecimal.valueOf(minute / 60.0).setScale(1, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * 保存用户
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/saveUser")
    @Encrypt
    @ResponseBody
    public Object saveUser(@RequestBody JSONObject reqJsonObj) {
        // Bodies over 500 characters are logged as the first 250, the count of omitted characters
        // and the last 250; an 800-character body logs 250 + "...300..." + 250.
        int length = reqJsonObj.toString().length();
        if (length > 500) {
            LOG.info(">>>>> SAVE_USER_PARAM: [{}]", reqJsonObj.toString().substring(0, 250) + "..." + (length - 500) + "..." + reqJsonObj.toString().substring(length - 250));
        } else {
            LOG.info(">>>>> SAVE_USER_PARAM: [{}]", reqJsonObj);
        }
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        User user = new User();
        user.setNickName(dataJsonObj.getString("nickName"));
        user.setAvatar(dataJsonObj.getString("avatar"));
        user.setGender(dataJsonObj.getString("gender"));
        user.setBirthday(dataJsonObj.getString("birthday"));
        // isFieldValueValid returns the names of fields that fail its checks; a non-empty list
        // goes back as invalidValueParams with INVALID_PARAM_VALUE and nothing is written.
        List<String> invalidValueFields = user.isFieldValueValid();
        if (invalidValueFields.size() > 0) {
            responseJsonObj.put("invalidValueParams", invalidValueFields);
            return new Result(ResultEnum.INVALID_PARAM_VALUE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // Only nickName, avatar, gender, birthday and updateTime are set on the entity, and the
        // update targets the row with the caller's userId.
        user.setUpdateTime(Clock.systemUTC().instant().toString());
        try {
            userService.update(user, new QueryWrapper<User>().lambda()
                    .eq(User::getUserId, userId));
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 保存验光数据(视力数据)
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/saveOptometryData")
    @Encrypt
    @ResponseBody
    public Object saveOptometryData(@RequestBody JSONObject reqJsonObj) {
        // Stores a new vision record for the device host, and only when the caller is that host.
        LOG.info(">>>>> SAVE_OPTOMETRY_DATA_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        // When findHost returns null, userId.equals(null) is false, so callers without a host also
        // get NO_PERMISSION.
        Long hostUserId = userDeviceService.findHost(userId);
        //无权限，不是主用户
        if (!userId.equals(hostUserId)) {
            return new Result(ResultEnum.NO_PERMISSION, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // The whole data object, token and userId included, is mapped onto VisionRecord; userId
        // and time are then overwritten so the stored record belongs to the host at server time.
        VisionRecord visionRecord = JSON.parseObject(dataJsonObj.toString(), VisionRecord.class);
        visionRecord.setUserId(hostUserId);
        visionRecord.setTime(System.currentTimeMillis());
        // dioptricType arrives as an array and is stored as one comma-joined string, ["x","y"]
        // becoming "x,y"; getVisionInfo splits it back.
        visionRecord.setDioptricType(String.join(",", dataJsonObj.getJSONArray("dioptricType").toJavaList(String.class)));
        List<String> invalidValueFields = visionRecord.isFieldValueValid();
        if (invalidValueFields.size() > 0) {
            responseJsonObj.put("invalidValueParams", invalidValueFields);
            return new Result(ResultEnum.INVALID_PARAM_VALUE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        TrainTime trainTime = trainTimeService.findByUserId(hostUserId);
        int affect;
        try {
            // trainedTime snapshots the host's usedTime at save time, or 0 without a TrainTime
            // row; getReviewData sorts the history by it.
            visionRecord.setTrainedTime(trainTime == null ? 0 : trainTime.getUsedTime());
            affect = visionRecordService.create(visionRecord);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        if (affect > 0) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取验光信息
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getVisionInfo")
    @Encrypt
    @ResponseBody
    public Object getVisionInfo(@RequestBody JSONObject reqJsonObj) {
        // Returns the host's latest vision record for any user bound to the device, or only the
        // token fields when there is no host.
        LOG.info(">>>>> GET_VISION_INFO_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        Long hostUserId = userDeviceService.findHost(userId);
        if (hostUserId == null) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        VisionRecord visionRecord = visionRecordService.findLatestByUserId(hostUserId);
        if (visionRecord != null) {
            // trainedTime is cleared so it is left out of the serialized record.
            visionRecord.setTrainedTime(null);
            responseJsonObj.putAll(JSON.parseObject(JSON.toJSONString(visionRecord)));
            String dioptricType = visionRecord.getDioptricType();
            // split(",") restores the array saved by saveOptometryData, "x,y" becoming ["x","y"].
            responseJsonObj.put("dioptricType", dioptricType.split(","));
        }
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取充值微信公众号
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getRechargeWechatPublic")
    @Encrypt
    @ResponseBody
    public Object getRechargeWechatPublic(@RequestBody JSONObject reqJsonObj) {
        LOG.info(">>>>> GET_RECHARGE_WECHAT_PUBLIC_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        // After the token check the reply carries config's zhuoyunWechatPublic value under the key
        // wechatPublic.
        String wechatPublic = config.getZhuoyunWechatPublic();
        responseJsonObj.put("wechatPublic", wechatPublic);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取训练数据
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getTrainData")
    @Encrypt
    @ResponseBody
    public Object getTrainData(@RequestBody JSONObject reqJsonObj) {
        // Returns the host's per-day usage records over at most 45 days, read from monthly tables
        // named device_usage_record_ followed by yyyyMM.
        LOG.info(">>>>> GET_TRAIN_DATA_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        String startDate = dataJsonObj.getString("startDate");
        String endDate = dataJsonObj.getString("endDate");
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        //非法日期
        try {
            // Strings in yyyy-MM-dd compare lexicographically in date order, so compareTo checks
            // bounds against today and usageRecordMinDay; parse failures are caught as
            // INVALID_DATE. An end before the start gives a negative day count that passes here
            // and fails later.
            if (StringUtil.isNullOrBlank(startDate) || StringUtil.isNullOrBlank(endDate) || startDate.compareTo(today) > 0
                    || endDate.compareTo(today) > 0 || startDate.compareTo(config.getUsageRecordMinDay()) < 0
                    || LocalDate.parse(startDate).until(LocalDate.parse(endDate), ChronoUnit.DAYS) > 45) {
                return new Result(ResultEnum.INVALID_DATE, requestTime, responseJsonObj, requestTime, decryptIV);
            }
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(LOG, e);
            return new Result(ResultEnum.INVALID_DATE, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("startDate", startDate);
        responseJsonObj.put("endDate", endDate);
        responseJsonObj.put("dateDetail", new ArrayList<>());
        Long hostUserId = userDeviceService.findHost(userId);
        if (hostUserId == null) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String tablePrefix = "device_usage_record_";
        // Dashes are stripped and the first six characters kept, so a start date of the form
        // YYYY-05-07 selects device_usage_record_YYYY05.
        String tableName = tablePrefix + startDate.replaceAll("-", "").substring(0, 6);
        // A same-day request first stores only the first record of findByDate, then continues to
        // the month comparison; monthDiff is 0 there, so dateDetail is replaced by the
        // findByStartEndDate list for that same day.
        if (startDate.equals(endDate)) {
            List<DeviceUsageRecord> usageRecords = deviceUsageRecordService.findByDate(tableName, hostUserId, startDate);
            if (usageRecords == null || usageRecords.size() == 0) {
                return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
            }
            JSONArray dateDetailJsonArray = new JSONArray();
            JSONObject dateDetailJsonObj = JSON.parseObject(JSON.toJSONString(usageRecords.get(0)));
            dateDetailJsonObj.put("trainedTime", dateDetailJsonObj.getInteger("trainedTime"));
            dateDetailJsonArray.add(dateDetailJsonObj);
            responseJsonObj.put("dateDetail", dateDetailJsonArray);
        }
        //按年月计算相差的月数，跨年时也正确
        long monthDiff = ChronoUnit.MONTHS.between(YearMonth.from(LocalDate.parse(startDate)), YearMonth.from(LocalDate.parse(endDate)));
        // Both dates in one month need a single table queried over the exact range.
        if (monthDiff == 0) {
            List<DeviceUsageRecord> usageRecords = deviceUsageRecordService.findByStartEndDate(tableName, hostUserId, startDate, endDate);
            responseJsonObj.put("dateDetail", JSON.parseArray(JSON.toJSONString(usageRecords)));
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        } else if (monthDiff > 0) {
            // Across months the start table is read to its month end and the end table from its
            // month start. With the 45-day cap monthDiff is at most 2: the 31st of one month to
            // the 15th two months later is 44 days, so the middle month's table is read whole.
            List<DeviceUsageRecord> usageRecords = deviceUsageRecordService.findByStartEndDate(tableName, hostUserId, startDate, getEndDate(startDate));
            String lastTableName = tablePrefix + endDate.replaceAll("-", "").substring(0, 6);
            List<DeviceUsageRecord> lastTableUsageRecords = deviceUsageRecordService.findByStartEndDate(lastTableName, hostUserId, getStartDate(endDate), endDate);
            // Records are appended in the order start month, end month, then middle month, with no
            // sorting afterwards.
            List<DeviceUsageRecord> dateDetail = new ArrayList<>();
            if (usageRecords != null) {
                dateDetail.addAll(usageRecords);
            }
            if (lastTableUsageRecords != null) {
                dateDetail.addAll(lastTableUsageRecords);
            }
            if (monthDiff == 2) {
                tableName = tablePrefix + LocalDate.parse(startDate).plusMonths(1).format(DateTimeFormatter.ofPattern("yyyy-MM")).replaceAll("-", "");
                List<DeviceUsageRecord> midUsageRecords = deviceUsageRecordService.findByUserId(tableName, hostUserId);
                if (midUsageRecords != null) {
                    dateDetail.addAll(midUsageRecords);
                }
            }
            responseJsonObj.put("dateDetail", JSON.parseArray(JSON.toJSONString(dateDetail)));
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        } else {
            // A negative monthDiff, an end month before the start month, answers FAILED.
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
    }

    /**
     * 批量处理trainedTime
     *
     * @param json
     * @return
     */
    private JSONArray batchHandleMinute2Hour(String json) {
        // Parses the serialized list and rewrites each element's trainedTime from minutes to
        // hours, e.g. 90 becomes 1.5.
        JSONArray dateDetailJsonArray = JSON.parseArray(json);
        dateDetailJsonArray.forEach(dateDetail -> {
            JSONObject dateDetailJsonObj = (JSONObject) dateDetail;
            dateDetailJsonObj.put("trainedTime", minute2Hour(dateDetailJsonObj.getInteger("trainedTime")));
        });
        return dateDetailJsonArray;
    }

    /**
     * 根据日期获取月末日期
     *
     * @param date
     * @return
     */
    private String getEndDate(String date) {
        // lastDayOfMonth follows month length and leap years, so any February date of a leap year
        // yields the 29th.
        LocalDate localDate = LocalDate.parse(date).with(TemporalAdjusters.lastDayOfMonth());
        return localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * 根据日期获取月初日期
     *
     * @param date
     * @return
     */
    private String getStartDate(String date) {
        // Any date maps to the 1st of its month, formatted yyyy-MM-dd.
        LocalDate localDate = LocalDate.parse(date).with(TemporalAdjusters.firstDayOfMonth());
        return localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }

    /**
     * 获取回顾数据
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getReviewData")
    @Encrypt
    @ResponseBody
    public Object getReviewData(@RequestBody JSONObject reqJsonObj) {
        // Returns the host's vision history with eye vision values, trainedTime in hours and time.
        LOG.info(">>>>> GET_REVIEW_DATA_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        Long hostUserId = userDeviceService.findHost(userId);
        if (hostUserId == null) {
            //没有设备
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // select limits the columns, so the other VisionRecord fields come back null and are left
        // out of the JSON.
        List<VisionRecord> visionRecords = visionRecordService.find(new QueryWrapper<VisionRecord>().lambda()
                .select(VisionRecord::getLeftEyeVision, VisionRecord::getRightEyeVision, VisionRecord::getDoubleEyeVision,
                        VisionRecord::getTrainedTime, VisionRecord::getTime)
                .eq(VisionRecord::getUserId, hostUserId));
        if (visionRecords == null || visionRecords.size() == 0) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //按已训练时长升序，再按时间升序
        visionRecords.sort(Comparator.comparingInt(VisionRecord::getTrainedTime).thenComparingLong(VisionRecord::getTime));
        // Sorting happens on minutes before the hour conversion, so records at 61 and 64 minutes,
        // both 1.1 hours, keep their minute order.
        JSONArray history = batchHandleMinute2Hour(JSON.toJSONString(visionRecords));
        responseJsonObj.put("history", history);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取常见问题
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getUsualProblem")
    @Encrypt
    @ResponseBody
    public Object getUsualProblem(@RequestBody JSONObject reqJsonObj) {
        LOG.info(">>>>> GET_USUAL_PROBLEM_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        // A QueryWrapper without conditions returns every row; the empty array set just below
        // keeps usualProblems present when there are none.
        List<UsualProblem> usualProblems = usualProblemService.find(new QueryWrapper<>());
        responseJsonObj.put("usualProblems", JSON.parseArray(JSON.toJSONString(new ArrayList<>())));
        if (usualProblems != null && usualProblems.size() > 0) {
            responseJsonObj.put("usualProblems", JSON.parseArray(JSON.toJSONString(usualProblems)));
        }
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取客服电话
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getCustomerServeTelephone")
    @Encrypt
    @ResponseBody
    public Object getCustomerServeTelephone(@RequestBody JSONObject reqJsonObj) {
        LOG.info(">>>>> GET_CUSTOMER_SERVE_TELEPHONE_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        // Only the first row's telephone is returned; with no rows the customerServeTelephone key
        // is absent.
        List<CustomerServe> customerServes = customerServeService.find(new QueryWrapper<>());
        if (customerServes != null && customerServes.size() > 0) {
            responseJsonObj.put("customerServeTelephone", customerServes.get(0).getCustomerTelephone());
        }
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取用户信息
     *
     * @param reqJsonObj
     * @return
     */
    public Object getUserInfo(@RequestBody JSONObject reqJsonObj) {
        // Like getSimpleInfo for the caller's own row, but also hides the phone and adds no device
        // or training data.
        LOG.info(">>>>> GET_USER_INFO_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        List<User> users = userService.find(new QueryWrapper<User>().lambda()
                .eq(User::getUserId, userId));
        // An empty result makes get(0) throw IndexOutOfBoundsException, which propagates out of
        // the handler.
        User user = users.get(0);
        user.setUserId(null);
        user.setPhone(null);
        if (user.getNickName() == null) {
            user.setNickName(config.getDefaultNickName());
        }
        if (user.getAvatar() == null) {
            user.setAvatar(config.getDefaultAvatar());
        }
        responseJsonObj.putAll(JSON.parseObject(JSON.toJSONString(user)));
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 检查更新
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/checkUpdate")
    @Encrypt
    @ResponseBody
    public Object checkUpdate(@RequestBody JSONObject reqJsonObj) {
        // Android offers come from apk files in appDir, iOS offers from the first IosUpdate row;
        // any other platform gets needUpdate false.
        LOG.info(">>>>> CHECK_UPDATE_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        responseJsonObj.put("needUpdate", false);
        File file = new File(config.getAppDir());
        // listFiles returns null when appDir is missing or unreadable, which like an empty
        // directory answers needUpdate false.
        File[] files = file.listFiles();
        if (files == null || files.length == 0) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        String version = dataJsonObj.getString("version");
        String platform = dataJsonObj.getString("platform");
        //安卓
        if ("android".equalsIgnoreCase(platform)) {
            for (File f : files) {
                String fileName = f.getName();
                // The version is taken between the last "_" and the last ".", so "app_2.1.0.apk"
                // gives "2.1.0"; this runs for each file before the .apk test.
                // ModuleDescriptor.Version compares components numerically, so "2.10" is newer
                // than "2.9".
                String newVersion = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));
                if (fileName.endsWith(".apk") && Version.parse(newVersion).compareTo(Version.parse(version)) > 0) {
                    responseJsonObj.put("needUpdate", true);
                    responseJsonObj.put("newVersion", newVersion);
                    responseJsonObj.put("url", config.getAppDownloadUrl() + fileName);
                    // version advances to each newer file, so a later file must beat the best
                    // found so far and the loop ends on the highest version; a tie keeps the
                    // earlier file.
                    version = newVersion;
                }
            }
        } else if ("ios".equalsIgnoreCase(platform)) {
            List<IosUpdate> iosUpdates = iosUpdateService.find(new QueryWrapper<>());
            // Only the first IosUpdate row is compared, and the query sets no ordering.
            if (iosUpdates != null && iosUpdates.size() > 0 && Version.parse(iosUpdates.get(0).getVersion()).compareTo(Version.parse(version)) > 0) {
                responseJsonObj.put("needUpdate", true);
                responseJsonObj.put("newVersion", iosUpdates.get(0).getVersion());
                responseJsonObj.put("url", iosUpdates.get(0).getUrl());
            }
        }
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 获取绑定的设备信息
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/getDevice")
    @Encrypt
    @ResponseBody
    public Object getDevice(@RequestBody JSONObject reqJsonObj) {
        // Returns the caller's bound device and, for the host, every user bound to it with the one
        // allowed to control it marked.
        LOG.info(">>>>> GET_DEVICE_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        List<UserDevice> userDevices = userDeviceService.find(new QueryWrapper<UserDevice>().lambda()
                .eq(UserDevice::getUserId, userId)
                .eq(UserDevice::getBound, true));
        if (userDevices == null || userDevices.size() == 0) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //返回设备id和设备名称(imei尾号)
        Long deviceId = userDevices.get(0).getDeviceId();
        // The device row is assumed to exist; an empty list makes get(0) throw.
        List<Device> devices = deviceService.find(new QueryWrapper<Device>().lambda()
                .eq(Device::getDeviceId, deviceId));
        Device device = devices.get(0);
        String imei = device.getImei();
        responseJsonObj.put("deviceId", device.getDeviceId());
        // A 4-character IMEI is returned whole and longer ones cut to their last 6 characters,
        // e.g. "123456789012345" gives "012345".
        responseJsonObj.put("deviceName", imei.length() == 4 ? imei : imei.substring(imei.length() - 6));
        //主用户才能看见其他用户信息
        if (!userDevices.get(0).getIsHost()) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        //查询绑定该设备的所有用户
        userDevices = userDeviceService.find(new QueryWrapper<UserDevice>().lambda()
                .eq(UserDevice::getDeviceId, deviceId)
                .eq(UserDevice::getBound, true));
        List<Long> userIds = new ArrayList<>();
        Long canControlUserId = null;
        // When several bound rows have canControl set, the last one in the list wins.
        for (UserDevice userDevice : userDevices) {
            userIds.add(userDevice.getUserId());
            if (userDevice.getCanControl()) {
                canControlUserId = userDevice.getUserId();
            }
        }
        List<User> users = userService.find(new QueryWrapper<User>().lambda()
                .in(User::getUserId, userIds));
        String canControlPhone = null;
        // Avatar, gender and birthday are cleared so they drop out of the JSON.
        for (User user : users) {
            user.setAvatar(null);
            user.setGender(null);
            user.setBirthday(null);
            if (user.getNickName() == null) {
                user.setNickName(config.getDefaultNickName());
            }
            if (user.getUserId().equals(canControlUserId)) {
                canControlPhone = user.getPhone();
            }
        }
        JSONArray userJsonArray = JSON.parseArray(JSON.toJSONString(users));
        for (Object user : userJsonArray) {
            JSONObject userJsonObj = (JSONObject) user;
            // nickName is renamed to userName, and the phone key receives the value of displayId
            // in place of the phone.
            userJsonObj.put("userName", userJsonObj.remove("nickName"));
            String displayId = (String) userJsonObj.remove("displayId");
            userJsonObj.put("phone", displayId);
            // canControl is set only where displayId equals the controlling user's phone; other
            // rows carry no canControl key.
            if (displayId.equals(canControlPhone)) {
                userJsonObj.put("canControl", true);
            }
        }
        responseJsonObj.put("users", userJsonArray);
        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    /**
     * 解除绑定
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/unbindDevice")
    @Encrypt
    @ResponseBody
    public Object unbindDevice(@RequestBody JSONObject reqJsonObj) {
        LOG.info(">>>>> UNBIND_DEVICE_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        // Only the caller's own userId and the given deviceId are passed, and the service's
        // Boolean decides the reply.
        Long deviceId = dataJsonObj.getLong("deviceId");
        Boolean unbindSuccess = userDeviceService.unbind(userId, deviceId);
        if (unbindSuccess) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        } else {
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
    }

    /**
     * 更改控制用户
     *
     * @param reqJsonObj
     * @return
     */
    @PostMapping("/changeControlUser")
    @Encrypt
    @ResponseBody
    public Object changeControlUser(@RequestBody JSONObject reqJsonObj) {
        LOG.info(">>>>> CHANGE_CONTROL_USER_PARAM: [{}]", reqJsonObj);
        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }
        JSONObject dataJsonObj;
        try {
            dataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }
        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", dataJsonObj.get("action"));
        Long userId = dataJsonObj.getLong("userId");
        String token = dataJsonObj.getString("token");
        String newToken = authentication.checkToken(String.valueOf(userId), token);
        //检验token，拦截非法请求，并下发新的token
        if (newToken == null) {
            return new Result(ResultEnum.TOKEN_NOT_CORRECT, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        responseJsonObj.put("token", newToken);
        responseJsonObj.put("expireTime", System.currentTimeMillis() + config.getTokenExpire() * 60L * 60L * 1000L);
        // Two checks guard the change: findHost must return the caller, and the caller must hold a
        // bound host row for this exact deviceId.
        Long hostUserId = userDeviceService.findHost(userId);
        //无权限，不是主用户
        if (!userId.equals(hostUserId)) {
            return new Result(ResultEnum.NO_PERMISSION, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        Long controlUserId = dataJsonObj.getLong("controlUserId");
        Long deviceId = dataJsonObj.getLong("deviceId");
        //只能更改自己作为主用户绑定的设备
        if (userDeviceService.find(new QueryWrapper<UserDevice>().lambda()
                .eq(UserDevice::getUserId, userId)
                .eq(UserDevice::getDeviceId, deviceId)
                .eq(UserDevice::getIsHost, true)
                .eq(UserDevice::getBound, true)).isEmpty()) {
            return new Result(ResultEnum.NO_PERMISSION, requestTime, responseJsonObj, requestTime, decryptIV);
        }
        // controlUserId is passed as sent; zero rows changed answers FAILED.
        int affect = userDeviceService.changeControlUser(controlUserId, deviceId);
        if (affect > 0) {
            return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
        } else {
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }
    }

    /**
     * 验证短信验证码
     *
     * @param phone
     * @param type
     * @param smsVerificationCode
     * @return
     */
    private boolean checkSMSVerification(String phone, String type, String smsVerificationCode) {
        // Returns true only when a code is stored for phone and type and equals the submitted one
        // exactly. A correct code is left in place for the caller to delete; with no stored code
        // the result is false and nothing is counted.
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        String codeKey = type.toUpperCase() + "_" + PHONE_VERIFICATION_CODE + phone;
        String verificationCode = ops.get(codeKey);
        LOG.info(">>>>> REDIS_SMS_VERIFICATION_CODE_EXISTS: [{}]", verificationCode != null);
        //输错次数达到上限时作废验证码
        String failuresKey = type.toUpperCase() + "_" + PHONE_VERIFICATION_CODE_FAILURES + phone;
        // Each wrong attempt increments the counter. After four wrong tries it holds 4; the fifth
        // reaches 5, and both keys are deleted, so even the right code then fails until a new one
        // is sent.
        if (verificationCode != null && !verificationCode.equals(smsVerificationCode)) {
            Long failures = ops.increment(failuresKey);
            // The counter's TTL restarts on every failure, and sendSMSVerificationCode deletes it
            // when a new code goes out.
            redisTemplate.expire(failuresKey, Duration.ofMinutes(config.getSmsValidDuration()));
            if (failures != null && failures >= SMS_VERIFICATION_CODE_MAX_FAILURES) {
                redisTemplate.delete(Arrays.asList(codeKey, failuresKey));
            }
        }
        // verificationCode was read before the counter logic, so a deletion on the fifth failure
        // cannot change this call's result, which is already false.
        return verificationCode != null && verificationCode.equals(smsVerificationCode);
    }
}
