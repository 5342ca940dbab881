/*
 * Fixed set of response outcomes, each with a string code and an English message that Result
 * copies into every body. Codes starting with 2 mean success, codes starting with 4 a rejected
 * request, and 5000 a general failure.
 */
package com.renvonex.nbiot.smartglass.common;

public enum ResultEnum {
    SUCCESS("2000", "Success"),
    CONNECT_SUCCESS("2001", "Connect success"),

    FAILED("5000", "Failed"),

    /**
     * Codes 4000 to 4025 are consecutive and each appears once; because code is a string, it is
     * compared as text, not as a number.
     */
    NO_PERMISSION("4000", "No permission"),
    INVALID_AUTH_INFO("4001", "Invalid auth info"),
    TOO_FREQUENT_ACCESS("4002", "Too frequent access"),
    INVALID_PHONE("4003", "Invalid phone"),
    NOT_ALLOW_BLANK_PASSWORD("4004", "Not allow blank password"),
    INVALID_SMS_VERIFICATION_CODE("4005", "Invalid SMS verification code"),
    DUPLICATE_PHONE("4006", "Duplicate phone"),
    INVALID_SALT("4007", "Invalid salt"),
    INVALID_AES_DATA("4008", "Invalid AES data"),
    LACK_OF_PASSWORD_OR_SMS_VERIFICATION_CODE("4009", "Lack of password or SMS verification code"),
    ACCOUNT_NOT_EXIST("4010", "Account not exist"),
    PASSWORD_NOT_CORRECT("4011", "Password not correct"),
    TOKEN_NOT_CORRECT("4012", "Token not correct"),
    INVALID_PASSWORD_LENGTH("4013", "Invalid password length"),
    PLEASE_REGISTER_ON_YOUDAN_FIRST("4014", "Please register on youdan first"),
    INVALID_PARAM_VALUE("4015", "Invalid param value"),
    EXPIRED_TOKEN_OR_NOT_LOGIN("4016", "Expired token or not login"),
    INVALID_TYPE("4017", "Invalid type"),
    REGISTER_ALREADY("4018", "Register already"),
    SESSION_TIME_OUT("4019", "Session timeout"),
    INVALID_SESSION_ID("4020", "Invalid session id"),
    APPLE_VERIFY_FAILED("4021", "Apple verify failed"),
    NOT_SUPPORTED_ACTION("4022", "Not supported action"),
    INVALID_HARD_INFO("4023", "Invalid hard info"),
    INVALID_DATE("4024", "Invalid date"),
    BOUND_OTHER_ALREADY("4025", "Bound other already");

    /**
     * Both fields are final and set only in the constructor, so each constant's code and message
     * never change.
     */
    private final String code;
    private final String message;

    ResultEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
