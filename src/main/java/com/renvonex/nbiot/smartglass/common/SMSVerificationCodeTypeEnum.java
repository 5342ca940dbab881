/*
 * Maps SMS code purposes to text names; getAllType returns a new list holding only the login and
 * forgotPassword names, not register.
 */
package com.renvonex.nbiot.smartglass.common;

import java.util.ArrayList;
import java.util.List;

public enum SMSVerificationCodeTypeEnum {
    REGISTER("register"),
    LOGIN("login"),
    FORGOT_PASSWORD("forgotPassword");

    String type;

    SMSVerificationCodeTypeEnum(String type) {
        this.type = type;
    }

    public static List<String> getAllType() {
        List<String> list = new ArrayList<>();
        list.add(LOGIN.getType());
        list.add(FORGOT_PASSWORD.getType());
        return list;
    }

    public String getType() {
        return type;
    }
}
