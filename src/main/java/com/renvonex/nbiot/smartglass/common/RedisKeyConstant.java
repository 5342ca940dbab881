/*
 * Redis key names shared across the application. Values ending in :: are prefixes joined to an id;
 * for example, USER_NEW_TOKEN + "42" gives USER_NEW_TOKEN::42. The others are fixed keys or hash
 * names.
 */
package com.renvonex.nbiot.smartglass.common;

public class RedisKeyConstant {
    public static final String RSA_PUBLIC_KEY = "RSA_PUBLIC_KEY";
    public static final String RSA_PRIVATE_KEY = "RSA_PRIVATE_KEY";

    public static final String YOUDAN_TOKEN = "YOUDAN_TOKEN";

    public static final String WECHAT_ACCESS_TOKEN = "WECHAT_ACCESS_TOKEN";

    public static final String APPLE_LOGIN_VERIFY_PUBLIC_KEY = "APPLE_LOGIN_VERIFY_PUBLIC_KEY";

    public static final String HASH_REQ_LIMIT = "HASH_REQ_LIMIT";

    /**
     * One hash whose fields are user ids and whose values are token JSON, in the form
     * Authentication.checkTokenBak reads.
     */
    public static final String HASH_USER_TOKEN = "HASH_USER_TOKEN";

    public static final String USER_NEW_TOKEN = "USER_NEW_TOKEN::";

    public static final String USER_OLD_TOKEN = "USER_OLD_TOKEN::";

    public static final String PHONE_VERIFICATION_CODE = "PHONE_VERIFICATION_CODE::";

    public static final String PHONE_VERIFICATION_CODE_FAILURES = "PHONE_VERIFICATION_CODE_FAILURES::";

    public static final String SESSION_PHONE = "SESSION_PHONE::";

    public static final String DEVICE_USER = "DEVICE_USER::";

    public static final String USER_DEVICE = "USER_DEVICE::";

    public static final String SESSION_APPLE_USER = "SESSION_APPLE_USER::";
}
