/*
 * Writes one kdtx_local_tx row per branch through the DB API, on whatever route the caller passes.
 */
package kd.bos.kdtx.common.localtx;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.DtxParas;

/**
 * 本地消息表kdtx_local_tx的读写，随调用方的本地事务提交或回滚
 */
public class LocalTxDbHelper {

    private static final String INSERT_SQL = "insert into kdtx_local_tx (xid, seq, cloud_id, app_id, resource, scene_code,"
            + " branch_code, biz_id, tx_type, params) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Values must stay in the column order of the ten placeholders; xid comes from the argument,
     * not from p.getXid().
     */
    public static void insert(DBRoute dbRoute, String xid, DtxParas p) {
        DB.execute(dbRoute, INSERT_SQL, xid, p.getSeq(), p.getCloudId(), p.getAppId(), p.getResource(),
                p.getSceneCode(), p.getBranchCode(), p.getBizId(), p.getTxType(), p.getParasBytes());
    }
}
