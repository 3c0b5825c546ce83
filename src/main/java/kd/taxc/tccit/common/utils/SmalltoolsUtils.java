/*
 * Writes one info log line per call: the epoch milliseconds, the current thread's name and the
 * tag, separated by " | ".
 */
package kd.taxc.tccit.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs a step with the time and the thread that runs it.
 */
public class SmalltoolsUtils {

    private static final Log LOGGER = LogFactory.getLog(SmalltoolsUtils.class);

    public static void printTimeAndThread(String tag) {
        LOGGER.info(System.currentTimeMillis() + " | " + Thread.currentThread().getName() + " | " + tag);
    }
}
