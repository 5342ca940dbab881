/*
 * Accepts purchase-length notifications on /app/v1/purchaseLength. It checks the sign field with
 * YoudanSignature.rsa256Check over phone, createTime and purchaseLength, then finds the user by
 * phone. It records the purchase through createAndUpdateTotal and answers with the plain text
 * "success" or "failure".
 */
package com.renvonex.nbiot.smartglass.controller;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.model.PurchaseRecord;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.service.PurchaseRecordService;
import com.renvonex.nbiot.smartglass.service.UserService;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.youdan.YoudanConfig;
import com.renvonex.nbiot.smartglass.youdan.YoudanSignature;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

@RequestMapping("/app/v1")
@Controller
public class YoudanController {
    private static final Logger log = LoggerFactory.getLogger(YoudanController.class);

    @Autowired
    private YoudanConfig youdanConfig;

    @Autowired
    private PurchaseRecordService purchaseRecordService;

    @Autowired
    private UserService userService;

    @PostMapping("/purchaseLength")
    public void purchaseLength(HttpServletResponse response, @RequestBody JSONObject reqJsonObj) {
        log.info(">>>>> PURCHASE_LENGTH_PARAM: [{}]", reqJsonObj);
        String phone = reqJsonObj.getString("phone");
        String createTime = reqJsonObj.getString("createTime");
        String purchaseLength = reqJsonObj.getString("purchaseLength");
        String sign = reqJsonObj.getString("sign");

        // Only these three fields are passed to the check; sign itself stays out of the map.
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("createTime", createTime);
        params.put("purchaseLength", purchaseLength);

        // This is the default answer, so every early exit writes "failure".
        String responseString = "failure";

        PrintWriter writer;
        try {
            writer = response.getWriter();
        } catch (IOException e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            // Without a writer nothing can be answered, so the method returns before checking
            // anything.
            return;
        }

        if (!YoudanSignature.rsa256Check(params, youdanConfig.getPrivateKey(), sign)) {
            log.info(">>>>> SIGN_NOT_VALID");
            writer.write(responseString);
            return;
        }

        // affect stays 0 when any step in the try block throws, which leads to "failure".
        int affect = 0;
        try {
            List<User> users = userService.find(new QueryWrapper<User>().lambda().eq(User::getPhone, phone));
            // An unknown phone answers "failure". When several users share the phone, the first
            // one in the returned list is used.
            if (users == null || users.size() == 0) {
                log.info(">>>>> NON_USER_FOUND, PHONE: [{}]", phone);
                writer.write(responseString);
                return;
            }
            User user = users.get(0);

            // createTime is epoch milliseconds turned into an ISO-8601 UTC string; for example "0"
            // becomes "1970-01-01T00:00:00Z". A non-numeric createTime or purchaseLength throws,
            // and the exception is caught below.
            affect = purchaseRecordService.createAndUpdateTotal(new PurchaseRecord(user.getUserId(), new Date(Long.parseLong(createTime)).toInstant().toString(), Integer.valueOf(Integer.parseInt(purchaseLength)), null, null));
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
        }

        // Only a count greater than 1 writes "success", for example 2; a count of 1 or 0 still
        // writes "failure".
        if (affect > 1) {
            responseString = "success";
        }

        log.info(">>>>> HANDLE_PURCHASE_LENGTH_{}", responseString.toUpperCase());

        writer.write(responseString);
    }

}
