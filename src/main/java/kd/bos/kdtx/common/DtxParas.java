/*
 * Carries one branch's registration data: where it runs (cloud, app, resource), its scene and
 * branch codes, business ids, transaction type and serialized parameters, plus its position among
 * the branches of a global transaction and, once assigned, the xid and branch id.
 * LocalTxDbHelper.insert copies its fields into a kdtx_local_tx row, and the test reads seq,
 * totalBranch, xid and branchId back from what the TM recorded.
 */
package kd.bos.kdtx.common;

/**
 * 分支事务信息
 */
public class DtxParas {

    private String cloudId;
    private String appId;
    private String resource;
    /**
     * paramType and param have setters but no getters, so LocalTxDbHelper.insert does not store
     * them.
     */
    private String paramType;
    private String param;
    private String sceneCode;
    private String branchCode;
    private String bizId;
    private String txType;
    /**
     * In the test, a Param holding no=1 is stored as the JSON text {"no":1}, and a branch
     * registered with a null param stores the text null.
     */
    private byte[] parasBytes;
    /**
     * Zero-based order of registration within one xid; the test's five register calls give seq 0
     * to 4.
     */
    private int seq;
    /**
     * The test expects 2 on both branches after two register calls and a commit.
     */
    private int totalBranch;
    private String xid;
    private String branchId;

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getSceneCode() {
        return sceneCode;
    }

    public void setSceneCode(String sceneCode) {
        this.sceneCode = sceneCode;
    }

    public String getBranchCode() {
        return branchCode;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public String getBizId() {
        return bizId;
    }

    public void setBizId(String bizId) {
        this.bizId = bizId;
    }

    public String getTxType() {
        return txType;
    }

    public void setTxType(String txType) {
        this.txType = txType;
    }

    public byte[] getParasBytes() {
        return parasBytes;
    }

    public void setParasBytes(byte[] parasBytes) {
        this.parasBytes = parasBytes;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getTotalBranch() {
        return totalBranch;
    }

    public void setTotalBranch(int totalBranch) {
        this.totalBranch = totalBranch;
    }

    public String getXid() {
        return xid;
    }

    public void setXid(String xid) {
        this.xid = xid;
    }

    public String getBranchId() {
        return branchId;
    }

    public void setBranchId(String branchId) {
        this.branchId = branchId;
    }
}
