/*
 * Sends one verification code as a text message through the aliyuncs SDK and reports whether the
 * service accepted it. Each call builds a new client from the access key pair in Config and sends
 * a SendSms CommonRequest to the host in sms.endpoint. The sign name and template come from
 * Config, and the code goes in as the template parameter. The raw response is logged before its
 * Code field is checked.
 */
package com.renvonex.nbiot.smartglass.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyuncs.CommonRequest;
import com.aliyuncs.CommonResponse;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.IAcsClient;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.MethodType;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 短信处理器（阿里云短信服务）
 */
@Component
public class SMSHandler {

    private static final Logger log = LoggerFactory.getLogger(SMSHandler.class);

    @Autowired
    private Config config;

    /**
     * 短信服务地址，如 https://dysmsapi.aliyuncs.com
     */
    @Value("${sms.endpoint}")
    private String endpoint;

    /**
     * 发送验证码短信
     *
     * @return 短信服务返回Code为OK时为true
     */
    public boolean sendVerificationCodeSMS(String phone, String code) throws ClientException {
        DefaultProfile profile = DefaultProfile.getProfile("cn-hangzhou",
                config.getAliyunAccessKeyId(), config.getAliyunAccessKeySecret());
        IAcsClient client = new DefaultAcsClient(profile);
        URI uri = URI.create(endpoint);

        CommonRequest request = new CommonRequest();
        request.setSysMethod(MethodType.POST);
        // Any scheme other than https, in any letter case, falls back to plain HTTP.
        request.setSysProtocol("https".equalsIgnoreCase(uri.getScheme()) ? ProtocolType.HTTPS : ProtocolType.HTTP);
        // The authority keeps the host and any explicit port, but drops any path in the endpoint.
        request.setSysDomain(uri.getAuthority());
        request.setSysVersion("2017-05-25");
        request.setSysAction("SendSms");
        request.putQueryParameter("PhoneNumbers", phone);
        request.putQueryParameter("SignName", config.getSmsSignName());
        request.putQueryParameter("TemplateCode", config.getSmsTemplateCode());
        JSONObject templateParam = new JSONObject();
        templateParam.put("code", code);
        // The template parameter goes out as a JSON string, for example {"code":"123456"}.
        request.putQueryParameter("TemplateParam", templateParam.toString());

        CommonResponse response = client.getCommonResponse(request);
        log.info(">>>>> SEND_SMS_RESPONSE: [{}]", response.getData());
        // Returns true only when the response JSON's Code is exactly OK. A ClientException from
        // the call reaches the caller instead.
        return "OK".equals(JSON.parseObject(response.getData()).getString("Code"));
    }
}
