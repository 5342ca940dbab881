/*
 * Downloads Apple's sign-in JSON Web Key set as a raw string through a GET request with no extra
 * headers, logging the error and returning null if the request throws.
 */
package com.renvonex.nbiot.smartglass.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppleLoginVerifyPublicKeyUtil {

    private static final Logger log = LoggerFactory.getLogger(AppleLoginVerifyPublicKeyUtil.class);

    public static String fetchPublicKey() {
        String url = "https://appleid.apple.com/auth/keys";
        try {
            return HttpURLConnectionUtil.httpGet(url, null);
        } catch (Exception e) {
            ErrorPrintUtil.printErrorMsg(log, e);
        }
        return null;
    }
}
