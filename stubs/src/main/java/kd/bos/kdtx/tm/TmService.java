package kd.bos.kdtx.tm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.context.KdtxRequestContext;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.context.DtxContext;

/**
 * Stand-in for the transaction manager (TM) server: global transactions in memory, for tests
 * and the example to read.
 */
public class TmService {

    /** A global transaction as the TM records it. */
    public static class GlobalTx {
        /** null while open, then the action that ended it */
        public volatile TxActionType status;
        public final List<DtxParas> branches = new CopyOnWriteArrayList<>();
        public String businessType;
        public List<String> businessIds;
    }

    private final Map<String, GlobalTx> txs = new ConcurrentHashMap<>();

    public String txBegin(String sceneCode) {
        String xid = Long.toString(ID.genLongId());
        txs.put(xid, new GlobalTx());
        return xid;
    }

    public void branchRegister(DtxParas para) {
        String branchId = Long.toString(ID.genLongId());
        para.setBranchId(branchId);
        find(para.getXid()).branches.add(para);
        KdtxRequestContext.get().setBranchId(branchId);
    }

    public void txCommit() {
        find(KdtxRequestContext.get().getXid()).status = TxActionType.COMMIT;
    }

    public void txRollback() {
        find(KdtxRequestContext.get().getXid()).status = TxActionType.ROLLBACK;
    }

    public void setBusinessInfo() {
        GlobalTx tx = find(KdtxRequestContext.get().getXid());
        tx.businessType = DtxContext.getBusinessType();
        tx.businessIds = DtxContext.getBusinessIds();
    }

    public GlobalTx find(String xid) {
        return txs.get(xid);
    }
}
