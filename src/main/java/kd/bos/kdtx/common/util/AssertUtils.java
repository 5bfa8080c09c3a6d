/*
 * Throws the caller-supplied exception when a condition is false; the logging variant first writes
 * the message at error level.
 */
package kd.bos.kdtx.common.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 断言工具
 */
public class AssertUtils {

    private static final Log log = LogFactory.getLog(AssertUtils.class);

    public static void assertTrue(boolean condition, RuntimeException e) {
        if (!condition) {
            throw e;
        }
    }

    /**
     * The message is only logged; the thrown exception keeps its own text.
     */
    public static void assertTrueAndLog(boolean condition, String message, RuntimeException e) {
        if (!condition) {
            log.error(message);
            throw e;
        }
    }
}
