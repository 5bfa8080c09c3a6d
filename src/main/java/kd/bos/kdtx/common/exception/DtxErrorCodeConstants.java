/*
 * Messages used as exception text; the tests compare RegisterDtxException messages with these
 * constants, so changing a value changes what callers see.
 */
package kd.bos.kdtx.common.exception;

/**
 * 分布式事务错误信息
 */
public class DtxErrorCodeConstants {

    public static final String LOCAL_TX_EMPTY = "no local transaction";
    public static final String DTX_NOT_BEGIN = "no dtx type";
    public static final String DB_ROUTE_EMPTY = "no db route written";
    public static final String CLOUDID_OR_APPID_EMPTY = "cloudId, appId or serviceName is empty";
    public static final String XID_EMPTY = "xid is empty";
    public static final String MAX_PARAM_SIZE = "param too large";
}
