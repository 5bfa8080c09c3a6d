/*
 * Immutable record of one suspended global transaction, holding only its xid.
 */
package kd.bos.kdtx.common.entity;

/**
 * 被挂起的分布式事务
 */
public class KdtxSuspendInfo {

    private final String xid;

    public KdtxSuspendInfo(String xid) {
        this.xid = xid;
    }

    public String getXid() {
        return xid;
    }
}
