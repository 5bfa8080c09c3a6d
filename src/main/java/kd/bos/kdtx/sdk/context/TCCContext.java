/*
 * Per-thread slot with no initial value; remove clears it for the current thread.
 */
package kd.bos.kdtx.sdk.context;

/**
 * TCC模式的线程上下文
 */
public class TCCContext {

    private static final ThreadLocal<Object> local = new ThreadLocal<>();

    public static void remove() {
        local.remove();
    }
}
