/*
 * Sends a second-phase action to the subclass's doCommit or doRollback, and replays that action on
 * each global transaction suspended under a local transaction that has ended.
 */
package kd.bos.kdtx.sdk.session;

import java.util.Stack;

import kd.bos.context.KdtxRequestContext;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;

/**
 * 会话基类：二阶段提交/回滚，以及恢复被挂起的分布式事务
 */
public abstract class ParentSession {

    protected abstract void doCommit() throws Exception;

    protected abstract void doRollback() throws Exception;

    protected void complete(TxActionType action) throws Exception {
        if (action == TxActionType.COMMIT) {
            doCommit();
        } else {
            doRollback();
        }
    }

    /**
     * 本地事务结束时，以相同动作完成挂在该事务上的分布式事务
     */
    protected void resume(long dbTxId, TxActionType action) throws Exception {
        Stack<KdtxSuspendInfo> suspended = KdtxSuspendProxy.getWaitCommitInfo(dbTxId);
        // Pops newest first and puts each xid into the thread's context before complete, so the
        // most recently suspended transaction finishes first.
        while (suspended != null && !suspended.empty()) {
            KdtxRequestContext.get().setXid(suspended.pop().getXid());
            complete(action);
            // Lowers the count doBegin raised when it suspended this xid; if complete throws, the
            // remaining entries stay on the stack.
            KdtxRequestContext.get().decrWaitCommitSize();
        }
    }
}
