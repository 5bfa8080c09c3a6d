/*
 * Holds one thread's distributed-transaction state: the current xid and branch id, a committed
 * flag, whether a global transaction was begun yet, the bound local transaction id and a count of
 * suspended global transactions still waiting. The static set of begun xids is shared by every
 * thread.
 */
package kd.bos.context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求线程上的分布式事务上下文
 */
public class KdtxRequestContext {

    /**
     * withInitial means get never returns null; each thread keeps its one instance, so values
     * carry over between calls on that thread until reset.
     */
    private static final ThreadLocal<KdtxRequestContext> local = ThreadLocal.withInitial(KdtxRequestContext::new);

    /* 已发起且未完成的xid；xid全局唯一，后台线程也可弹出 */
    private static final Set<String> dealedTxs = ConcurrentHashMap.newKeySet();

    private String xid;
    private String branchId;
    private boolean committed = true;
    /**
     * doBegin sets this false; while false, a later begin joins or suspends instead of starting
     * fresh.
     */
    private boolean first = true;
    private long localTxId;
    private int waitCommitSize;

    public static KdtxRequestContext get() {
        return local.get();
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }

    public boolean isCommitted() {
        return committed;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public boolean isFirst() {
        return first;
    }

    public void setFirst(boolean first) {
        this.first = first;
    }

    public void bindLocalTx(long localTxId) {
        this.localTxId = localTxId;
    }

    public long getLocalTxId() {
        return localTxId;
    }

    public void incrWaitCommitSize() {
        waitCommitSize++;
    }

    public void decrWaitCommitSize() {
        waitCommitSize--;
    }

    public static void pushDealedTx(String xid) {
        dealedTxs.add(xid);
    }

    /**
     * True only the first time for a given xid.
     */
    public static boolean popDealedTx(String xid) {
        return dealedTxs.remove(xid);
    }
}
