/*
 * Runs tasks once after a delay on one static pool, created when the class loads with one core
 * thread per available processor.
 */
package com.renvonex.nbiot.smartglass.common;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ScheduledThreadPoolHelper {

    private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());

    public static void schedule(Runnable runnable, long delay, TimeUnit unit) {
        executor.schedule(runnable, delay, unit);
    }
}
