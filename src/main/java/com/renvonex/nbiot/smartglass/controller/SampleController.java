/*
 * Handles three POST endpoints under /sample, each marked @Encrypt, and all follow the same steps.
 * Each reads requestTime and decryptIV, returns INVALID_SALT when decryptIV is missing, and
 * returns INVALID_AES_DATA when the data object is missing. It then acts and answers with a Result
 * that echoes data.action as reply, together with requestTime and decryptIV. /test only echoes,
 * /addPhone creates a User for data.phone and /removePhone deletes users with that phone. For the
 * last two, a thrown exception or a zero count gives FAILED.
 */
package com.renvonex.nbiot.smartglass.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.common.Encrypt;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.service.UserService;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/sample")
public class SampleController {
    private static final Logger log = LoggerFactory.getLogger(SampleController.class);

    @Autowired
    private UserService userService;

    @PostMapping("/test")
    @Encrypt
    @ResponseBody
    public Object test(@RequestBody JSONObject reqJsonObj) {
        log.info(">>>>> REQUEST_PARAM: [{}]", reqJsonObj.toString());

        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            // Early rejections use the two-argument Result, so they carry no payload and no IV.
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }

        JSONObject reqDataJsonObj;

        try {
            // An absent data field yields null, which requireNonNull turns into an exception. That
            // case and any exception from getJSONObject itself both end in INVALID_AES_DATA.
            reqDataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }

        JSONObject dataJsonObj = new JSONObject();
        dataJsonObj.put("test", "test");
        dataJsonObj.put("reply", reqDataJsonObj.get("action"));

        // requestTime is passed twice, as the second and fourth argument, with decryptIV last.
        // Every later response in this class that has passed both checks uses this five-argument
        // form.
        return new Result(ResultEnum.SUCCESS, requestTime,
                dataJsonObj, requestTime, decryptIV);
    }

    @PostMapping("/addPhone")
    @Encrypt
    @ResponseBody
    public Object addPhone(@RequestBody JSONObject reqJsonObj)  {
        log.info(">>>>> ADD_PHONE_PARAM: [{}]", reqJsonObj.toString());

        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }

        JSONObject reqDataJsonObj;

        try {
            reqDataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }

        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", reqDataJsonObj.get("action"));

        User user = new User();
        // The phone is copied unchanged, and is null when data has no phone field.
        user.setPhone(reqDataJsonObj.getString("phone"));

        int affect;
        try {
            affect = userService.create(user);
        } catch (Exception e) {
            // The failure is logged and still answered with the echoed reply and IV, so the caller
            // receives FAILED instead of an error response.
            ErrorPrintUtil.printErrorMsg(log, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }

        // A zero count from create is treated as failure; any other value counts as success.
        if (affect == 0) {
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }

        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

    @PostMapping("/removePhone")
    @Encrypt
    @ResponseBody
    public Object removePhone(@RequestBody JSONObject reqJsonObj) {
        log.info(">>>>> REMOVE_PHONE_PARAM: [{}]", reqJsonObj.toString());

        String requestTime = reqJsonObj.getString("requestTime");
        String decryptIV = reqJsonObj.getString("decryptIV");
        if (decryptIV == null) {
            return new Result(ResultEnum.INVALID_SALT, requestTime);
        }

        JSONObject reqDataJsonObj;

        try {
            reqDataJsonObj = Objects.requireNonNull(reqJsonObj.getJSONObject("data"));
        } catch (Exception e) {
            return new Result(ResultEnum.INVALID_AES_DATA, requestTime);
        }

        JSONObject responseJsonObj = new JSONObject();
        responseJsonObj.put("reply", reqDataJsonObj.get("action"));

        int affect;
        try {
            // The MyBatis-Plus lambda query matches every User row whose phone equals data.phone.
            affect = userService.delete(new QueryWrapper<User>().lambda()
                    .eq(User::getPhone, reqDataJsonObj.getString("phone")));
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }

        // As in addPhone, only a count of 0 gives FAILED; one or several affected rows both give
        // SUCCESS.
        if (affect == 0) {
            return new Result(ResultEnum.FAILED, requestTime, responseJsonObj, requestTime, decryptIV);
        }

        return new Result(ResultEnum.SUCCESS, requestTime, responseJsonObj, requestTime, decryptIV);
    }

}
