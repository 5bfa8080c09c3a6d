/*
 * Keeps a per-thread MQ-mode flag, business type and business ids behind static accessors, so
 * callers never hold the instance; withInitial creates a fresh one on each thread's first access.
 */
package kd.bos.kdtx.common.context;

import java.util.List;

/**
 * 线程上的分布式事务上下文：运行模式与业务信息
 */
public class DtxContext {

    private static final ThreadLocal<DtxContext> local = ThreadLocal.withInitial(DtxContext::new);

    private boolean runMqModel;
    private String businessType;
    private List<String> businessIds;

    public static void setRunMqModel(boolean runMqModel) {
        local.get().runMqModel = runMqModel;
    }

    public static void setBusinessType(String businessType) {
        local.get().businessType = businessType;
    }

    public static String getBusinessType() {
        return local.get().businessType;
    }

    /**
     * Null means unset; an empty string counts as set.
     */
    public static boolean isSetBusinessType() {
        return local.get().businessType != null;
    }

    public static void setBusinessIds(List<String> businessIds) {
        local.get().businessIds = businessIds;
    }

    public static List<String> getBusinessIds() {
        return local.get().businessIds;
    }

    /**
     * Drops the thread's instance so the next access starts from defaults (false, null, null); the
     * test calls it to start clean.
     */
    public static void remove() {
        local.remove();
    }
}
