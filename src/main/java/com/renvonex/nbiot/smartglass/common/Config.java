/*
 * Holds settings from application.properties, read as UTF-8 and injected by Spring through @Value,
 * with read-only getters; Lombok generates toString. No placeholder has a default, so bean
 * creation fails at startup if a key is missing or if an Integer or Long field gets a non-numeric
 * value.
 */
package com.renvonex.nbiot.smartglass.common;

import lombok.ToString;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource(value = "classpath:application.properties", encoding = "UTF-8")
@ToString
public class Config {
    /**
     * This credential pair and the message-queue endpoint, group and topic below are plain
     * strings, passed through here without any checks.
     */
    @Value("${aliyun.access-key-id}")
    private String aliyunAccessKeyId;
    @Value("${aliyun.access-key-secret}")
    private String aliyunAccessKeySecret;

    @Value("${mq.endpoint}")
    private String mqEndpoint;
    @Value("${mq.group-id}")
    private String mqGroupId;
    @Value("${mq.topic}")
    private String mqTopic;

    /**
     * Sign name, template code and validity duration for SMS verification codes; the duration is
     * converted to Integer when injected.
     */
    @Value("${sms.verification-code.sign-name}")
    private String smsSignName;
    @Value("${sms.verification-code.template-code}")
    private String smsTemplateCode;
    @Value("${sms.verification-code.valid-duration}")
    private Integer smsValidDuration;

    /**
     * App id, secret and host under the wechat prefix, injected as given.
     */
    @Value("${wechat.app-id}")
    private String wechatAppId;
    @Value("${wechat.app-secret}")
    private String wechatAppSecret;
    @Value("${wechat.host}")
    private String wechatHost;

    /**
     * Counted in hours: Authentication turns it into milliseconds and also passes it to
     * Duration.ofHours.
     */
    @Value("${token.expire}")
    private Integer tokenExpire;

    @Value("${zhuoyun.wechat-public}")
    private String zhuoyunWechatPublic;

    /**
     * Injected as raw text; nothing here parses it as a date.
     */
    @Value("${device.usage.record.table.min-day}")
    private String usageRecordMinDay;

    /**
     * Update directory and download address for app packages, both as plain strings.
     */
    @Value("${update.app-dir}")
    private String appDir;
    @Value("${update.app-download-url}")
    private String appDownloadUrl;

    /**
     * These timeouts are injected as Integers, with no unit conversion here.
     */
    @Value("${wechat.login.set-password.session-time-out}")
    private Integer setPasswordSessionTimeout;

    @Value("${apple.login.set-phone.session-time-out}")
    private Integer setPhoneSessionTimeout;

    @Value("${connect.device.time-out}")
    private Integer connectDeviceTimeout;

    /**
     * Default nickname and avatar values for users, injected as given.
     */
    @Value("${user.default-nick-name}")
    private String defaultNickName;

    @Value("${user.default-avatar}")
    private String defaultAvatar;

    /**
     * Declared as Long, so values beyond the Integer range still inject.
     */
    @Value("${avatar.max-size}")
    private Long avatarMaxSize;

    public String getAliyunAccessKeyId() {
        return aliyunAccessKeyId;
    }

    public String getAliyunAccessKeySecret() {
        return aliyunAccessKeySecret;
    }

    public String getMqEndpoint() {
        return mqEndpoint;
    }

    public String getMqGroupId() {
        return mqGroupId;
    }

    public String getMqTopic() {
        return mqTopic;
    }

    public String getSmsSignName() {
        return smsSignName;
    }

    public String getSmsTemplateCode() {
        return smsTemplateCode;
    }

    public Integer getSmsValidDuration() {
        return smsValidDuration;
    }

    public String getWechatAppId() {
        return wechatAppId;
    }

    public String getWechatAppSecret() {
        return wechatAppSecret;
    }

    public String getWechatHost() {
        return wechatHost;
    }

    /**
     * Returns the boxed value; Authentication unboxes it in its expiry arithmetic.
     */
    public Integer getTokenExpire() {
        return tokenExpire;
    }

    public String getZhuoyunWechatPublic() {
        return zhuoyunWechatPublic;
    }

    public String getUsageRecordMinDay() {
        return usageRecordMinDay;
    }

    public String getAppDir() {
        return appDir;
    }

    public String getAppDownloadUrl() {
        return appDownloadUrl;
    }

    public Integer getSetPasswordSessionTimeout() {
        return setPasswordSessionTimeout;
    }

    public Integer getSetPhoneSessionTimeout() {
        return setPhoneSessionTimeout;
    }

    public Integer getConnectDeviceTimeout() {
        return connectDeviceTimeout;
    }

    public String getDefaultNickName() {
        return defaultNickName;
    }

    public String getDefaultAvatar() {
        return defaultAvatar;
    }

    public Long getAvatarMaxSize() {
        return avatarMaxSize;
    }
}
