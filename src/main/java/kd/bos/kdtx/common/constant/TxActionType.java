/*
 * Second-phase action that ends a global transaction: commit or rollback.
 */
package kd.bos.kdtx.common.constant;

/**
 * 事务二阶段动作
 */
public enum TxActionType {
    COMMIT, ROLLBACK
}
