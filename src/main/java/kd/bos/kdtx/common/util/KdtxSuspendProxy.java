/*
 * Maps a local transaction id to a stack of suspended global transactions, shared by all threads;
 * doBegin pushes onto it and ParentSession.resume pops last-in first-out.
 */
package kd.bos.kdtx.common.util;

import java.util.Map;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.entity.KdtxSuspendInfo;

/**
 * 按本地事务id保存被挂起、待其结束时完成的分布式事务
 */
public class KdtxSuspendProxy {

    private static final Map<Long, Stack<KdtxSuspendInfo>> waitCommit = new ConcurrentHashMap<>();

    public static void suspend(long dbTxId, KdtxSuspendInfo info) {
        waitCommit.computeIfAbsent(dbTxId, k -> new Stack<>()).push(info);
    }

    /**
     * Null when nothing was suspended under that id, so callers must check.
     */
    public static Stack<KdtxSuspendInfo> getWaitCommitInfo(long dbTxId) {
        return waitCommit.get(dbTxId);
    }

    public static void cleanWaitCommit(long dbTxId) {
        waitCommit.remove(dbTxId);
    }
}
