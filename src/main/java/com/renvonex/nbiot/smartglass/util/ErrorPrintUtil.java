/*
 * Logs an exception's text and, because the exception is also the last argument, its stack trace.
 */
package com.renvonex.nbiot.smartglass.util;

import org.slf4j.Logger;

public class ErrorPrintUtil {

    /**
     * 打印异常信息及堆栈
     */
    public static void printErrorMsg(Logger log, Exception e) {
        log.error(">>>>> EXCEPTION: [{}]", e.toString(), e);
    }
}
