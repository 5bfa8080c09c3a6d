/*
 * Thrown when branch registration fails; the tests expect a DtxErrorCodeConstants message.
 */
package kd.bos.kdtx.sdk.exception;

/**
 * 分支事务注册异常
 */
public class RegisterDtxException extends DtxSdkException {

    public RegisterDtxException(String message) {
        super(message);
    }
}
