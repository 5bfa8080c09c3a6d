/*
 * Runtime exception for distributed-transaction failures, built on KDException with a message and
 * optional cause.
 */
package kd.bos.kdtx.common.exception;

import kd.bos.exception.KDException;

/**
 * 分布式事务异常
 */
public class KdtxException extends KDException {

    public KdtxException(String message) {
        super(message);
    }

    public KdtxException(String message, Throwable cause) {
        super(message, cause);
    }
}
