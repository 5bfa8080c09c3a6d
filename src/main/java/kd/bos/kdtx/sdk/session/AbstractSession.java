/*
 * Starts or joins a global transaction for the current local transaction and runs the second phase
 * on the calling thread or on a new thread. doBegin ties the thread's KdtxRequestContext to the
 * local transaction: a repeat begin in the same one reuses the xid, a begin from a different one
 * suspends the outer xid and starts another. complete from ParentSession sends the action to the
 * subclass.
 */
package kd.bos.kdtx.sdk.session;

import java.util.List;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.entity.KdtxSuspendInfo;
import kd.bos.kdtx.common.util.KdtxSuspendProxy;
import kd.bos.kdtx.tm.TmService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

/**
 * 分布式事务会话：发起全局事务，按配置同步或异步完成二阶段
 */
public abstract class AbstractSession extends ListenSession {

    private static final Log log = LogFactory.getLog(AbstractSession.class);

    /**
     * Static, so every session talks to the same TM; the test's nested case reads an inner
     * session's xid through the outer session's getTm.
     */
    private static final TmService tm = new TmService();

    protected DBRoute dbRoute;
    private DtxType dtxType;
    private boolean runMqModel;
    private String scenesCode;

    public DtxType getDtxType() {
        return dtxType;
    }

    public void setDtxType(DtxType dtxType) {
        this.dtxType = dtxType;
    }

    public boolean isRunMqModel() {
        return runMqModel;
    }

    public void setRunMqModel(boolean runMqModel) {
        this.runMqModel = runMqModel;
    }

    public String getScenesCode() {
        return scenesCode;
    }

    public void setScenesCode(String scenesCode) {
        this.scenesCode = scenesCode;
    }

    public TmService getTm() {
        return tm;
    }

    protected boolean isAsyncCommit() {
        return DtxConfig.isAsyncCommit();
    }

    protected boolean isAsyncRollback() {
        return DtxConfig.isAsyncRollback();
    }

    public void commit(boolean async) throws Exception {
        complete(async, TxActionType.COMMIT);
    }

    public void rollback(boolean async) throws Exception {
        complete(async, TxActionType.ROLLBACK);
    }

    /**
     * 异步时在后台线程执行，并带上请求的xid
     */
    private void complete(boolean async, TxActionType action) throws Exception {
        if (!async) {
            complete(action);
            return;
        }
        // Read on the caller thread, because the new thread's KdtxRequestContext is its own fresh
        // instance without this xid.
        String xid = KdtxRequestContext.get().getXid();
        // One new thread per call; errors there are logged, not rethrown, so the caller does not
        // see them.
        new Thread(() -> {
            KdtxRequestContext.get().setXid(xid);
            try {
                complete(action);
            } catch (Exception e) {
                log.error("KdtxMonitorLog async " + action + " error, xid:" + xid, e);
            }
        }).start();
    }

    /**
     * 在当前本地事务中发起全局事务；同一本地事务中加入已有的，嵌套的新本地事务则挂起外层的
     */
    protected void doBegin() {
        KdtxRequestContext ctx = KdtxRequestContext.get();
        long dbTxId = TX.__getTXContext().id();
        // isFirst false means this thread already began a global transaction; the local
        // transaction id decides between joining and suspending.
        if (!ctx.isFirst()) {
            if (ctx.getLocalTxId() == dbTxId) {
                return;
            }
            // Example: outer local transaction 100 holds xid A; a nested transaction 101 begins,
            // so A is pushed under 100 and the waiting count goes from 0 to 1 before xid B
            // replaces A in the context.
            KdtxSuspendProxy.suspend(ctx.getLocalTxId(), new KdtxSuspendInfo(ctx.getXid()));
            ctx.incrWaitCommitSize();
        }
        String xid = getTm().txBegin(getScenesCode());
        ctx.setXid(xid);
        ctx.setFirst(false);
        // Recorded in the shared set; the commit test expects it already popped after the local
        // transaction ends.
        KdtxRequestContext.pushDealedTx(xid);
    }

    protected String covert2Str(List<String> ids) {
        // Null or empty gives "", else the ids joined by commas, so [7, 8] becomes "7,8".
        return CollectionUtils.isEmpty(ids) ? "" : String.join(",", ids);
    }
}
