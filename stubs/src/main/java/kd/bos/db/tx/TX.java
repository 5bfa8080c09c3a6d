package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Stand-in for the platform's local transactions: a per-thread stack of open transactions.
 */
public class TX {

    static final ThreadLocal<Deque<TXHandle>> stack = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        stack.get().push(handle);
        return handle;
    }

    public static boolean inTX() {
        return !stack.get().isEmpty();
    }

    /* the current transaction's handle stands for its context */
    public static TXHandle __getTXContext() {
        return stack.get().peek();
    }

    public static void addCommitListener(CommitListener listener) {
        __getTXContext().listeners.add(listener);
    }

    public static String getWrittenRouteKey() {
        return inTX() ? __getTXContext().connections.keySet().stream().findFirst().orElse(null) : null;
    }
}
