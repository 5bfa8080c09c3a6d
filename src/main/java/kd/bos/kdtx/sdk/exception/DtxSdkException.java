/*
 * Exception for SDK call failures, carrying only a message.
 */
package kd.bos.kdtx.sdk.exception;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * SDK调用异常
 */
public class DtxSdkException extends KdtxException {

    public DtxSdkException(String message) {
        super(message);
    }
}
