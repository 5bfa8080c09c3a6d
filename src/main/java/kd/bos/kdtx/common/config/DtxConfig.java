/*
 * Reads switches from JVM system properties on every call, so a changed property takes effect at
 * once, which the tests rely on.
 */
package kd.bos.kdtx.common.config;

/**
 * 分布式事务配置，取自系统属性
 */
public class DtxConfig {

    /**
     * MQ mode only when the caller asks for it and kdtx.mq.enable is "true".
     */
    public static boolean canRunMqMode(boolean requested) {
        return requested && Boolean.getBoolean("kdtx.mq.enable");
    }

    public static int getMaxParamSize() {
        // Defaults to 1048576 bytes when unset or not a valid integer.
        return Integer.getInteger("kdtx.param.maxsize", 1024 * 1024);
    }

    public static boolean isAsyncCommit() {
        return Boolean.getBoolean("kdtx.commit.async");
    }

    public static boolean isAsyncRollback() {
        return Boolean.getBoolean("kdtx.rollback.async");
    }
}
