package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the platform's id generator: unique, increasing longs within this JVM.
 */
public class ID {

    private static final AtomicLong last = new AtomicLong(System.currentTimeMillis() << 16);

    public static long genLongId() {
        return last.incrementAndGet();
    }
}
