/*
 * Ties a distributed-transaction session to the local database transaction that is open on the
 * current thread. When a session registers, it is stored in a thread-local, the local transaction
 * id is bound to the request context, and at most one commit listener is attached per local
 * transaction id. When that transaction commits or rolls back, the listener runs the thread's
 * session's second phase and the inherited resume step inside a new transaction. It then clears
 * the thread and request context state. The static id set is shared across threads and is cleared
 * per id, so a reused id can register again.
 */
package kd.bos.kdtx.sdk.session;

import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.sdk.context.TCCContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 监听本地事务提交/回滚的session类
 * 
 *
 */
public abstract class ListenSession extends ParentSession {

    private static final Log logger = LogFactory.getLog(ListenSession.class);

    /* 标识本地事务中的发起分布式事务标识id */
    private static Set<Long> dbTxIds = ConcurrentHashMap.newKeySet();

    /**
     * Per-thread session that the callbacks act on; it is set on every addCommitListener call and
     * removed only by cleanContext.
     */
    private static ThreadLocal<ListenSession> curSession = new ThreadLocal<>();

    /**
     * 添加数据库事务处理器，在tx提交或者回滚时执行收尾工作
     */
    protected void addCommitListener() {
        // Stored whether or not a local transaction is open, so a later registration on the same
        // thread replaces it and the callbacks work on the latest session.
        curSession.set(this);
        if (TX.inTX()) {
            long dbTxId = TX.__getTXContext().id();
            KdtxRequestContext.get().bindLocalTx(dbTxId);
            // 用于标识本地事务中的发起分布式事务标识id，每个本地事务只添加一个监听
            if (dbTxIds.add(dbTxId)) {
                TX.addCommitListener(new CommitListener() {
                    @Override
                    public void onCommitted() {
                        ListenSession.this.onCommitted(dbTxId);
                    }

                    @Override
                    public void onRollbacked() {
                        ListenSession.this.onRollbacked(dbTxId);
                    }
                });
            }
        }
    }

    /**
     * 本地数据库事务提交后的回调处理
     * 
     * @param dbTxId 本地数据库事务id
     */
    private void onCommitted(long dbTxId) {
        // The second phase and resume run in a fresh transaction; on any exception markRollback
        // discards that work instead of the finished local transaction.
        try (TXHandle commitHandle = TX.requiresNew()) {
            try {
                // Taken from the thread-local rather than ListenSession.this, and cast to
                // AbstractSession; a failed cast lands in the catch below.
                ListenSession session = getCurrentSession();
                if(session != null) {
                    // 如果业务层未主动进行二阶段提交，则开启框架兜底提交流程
                    AbstractSession abstractSession = (AbstractSession)session;
                    // 按配置同步或异步提交
                    abstractSession.commit(abstractSession.isAsyncCommit());
                }
                // Runs even when no session is found, so the resume step happens for every
                // callback.
                resume(dbTxId, TxActionType.COMMIT);
            } catch (Exception ex) {
                commitHandle.markRollback();
                logger.error("KdtxMonitorLog onCommitted error,will retry in background", ex);
            } finally {
                // 清理上下文变量
                cleanContext(dbTxId);
            }
        }
    }

    /**
     * 本地数据库事务回滚后的回调处理
     * 
     * @param dbTxId 本地数据库事务id
     */
    private void onRollbacked(long dbTxId) {
        try (TXHandle rollbackHandle = TX.requiresNew()) {
            try {
                ListenSession session = getCurrentSession();
                if(session != null) {
                    //如果业务层未主动进行二阶段回滚，则开启框架兜底回滚流程
                    AbstractSession abstractSession = (AbstractSession)session;
                    abstractSession.rollback(abstractSession.isAsyncRollback());
                }
                resume(dbTxId, TxActionType.ROLLBACK);
            } catch (Exception ex) {
                rollbackHandle.markRollback();
                logger.error("KdtxMonitorLog onRollbacked error,will retry in background", ex);
            } finally {
                // 清理上下文变量
                cleanContext(dbTxId);
            }
        }
    }

    /**
     * Returns null when the thread has no registered session or cleanContext has already run.
     */
    public static ListenSession getCurrentSession() {
        return curSession.get();
    }

    /**
     * Resets the request context flags to their finished state and drops the thread contexts and
     * this id. It then pops every suspended entry recorded for the id. Each pop decrements the
     * wait-commit counter once and removes that entry's xid from the dealt list.
     */
    private void cleanContext(long dbTxId) {
        KdtxRequestContext.get().setCommitted(true);
        KdtxRequestContext.get().setFirst(true);
        DtxContext.remove();
        TCCContext.remove();
        curSession.remove();
        dbTxIds.remove(dbTxId);
        Stack<KdtxSuspendInfo> waitCommitSet = KdtxSuspendProxy.getWaitCommitInfo(dbTxId);
        if(waitCommitSet != null) {
            while(!waitCommitSet.empty()) {
                KdtxSuspendInfo kdtxSuspendInfo = waitCommitSet.pop();
                KdtxRequestContext.get().decrWaitCommitSize();
                String waitCommitXid = kdtxSuspendInfo.getXid();
                KdtxRequestContext.popDealedTx(waitCommitXid);
            }
        }
        KdtxSuspendProxy.cleanWaitCommit(dbTxId);
    }

}
