/*
 * Distributed transaction types; EC, with code 1, is the only one.
 */
package kd.bos.kdtx.common.constant;

/**
 * 分布式事务类型
 */
public enum DtxType {

    /* 最终一致性 */
    EC(1);

    private final int code;

    DtxType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
