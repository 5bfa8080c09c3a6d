/*
 * Eventual-consistency session that gathers branches in phase one and dispatches them in phase
 * two. register checks the local transaction, database route and ids, begins the distributed
 * transaction, and hooks the local-transaction callbacks. It then writes the branch to the local
 * message table and appends it to a static list keyed by xid. doCommit takes that list, stamps
 * each branch with the total count and xid, and then acts in one of two ways. It either registers
 * each branch with the transaction manager and commits, or publishes each branch through the
 * scene's MQ publisher under a fresh branch id. doRollback drops the list and asks the manager to
 * roll back.
 */
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.config.DtxConfig;
import kd.bos.kdtx.common.constant.DtxType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.common.localtx.LocalTxDbHelper;
import kd.bos.kdtx.common.mq.PublishManager;
import kd.bos.kdtx.common.util.AssertUtils;
import kd.bos.kdtx.common.util.JsonUtils;
import kd.bos.kdtx.sdk.exception.DtxSdkException;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.sdk.session.AbstractSession;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * 最终一致性(EC)分布式事务会话
 * 
 *
 */
@SdkPublic
public class ECSession extends AbstractSession {

    private static final Log log = LogFactory.getLog(ECSession.class);

    /* 按xid保存待提交的分支参数 */
    private static Map<String, List<DtxParas>> batchMsg = new ConcurrentHashMap<>(8);

    /**
     * The MQ flag set here is only a preference; DtxConfig.canRunMqMode decides at commit time
     * whether MQ is really used.
     */
    public ECSession() {
        super();
        setDtxType(DtxType.EC);
        setRunMqModel(true);
    }

    /**
     * rollback 时执行清理
     */
    @Override
    protected void doRollback() throws Exception {
        String curDealXid = KdtxRequestContext.get().getXid();
        if (curDealXid == null ) {
            log.warn("ECSession doRollback error,xid is null!!!");
            return;
        }
        // remove makes the second call a no-op: an explicit rollback followed by the listener's
        // fallback rollback finds nothing for the xid and skips txRollback.
        if (null != batchMsg.remove(curDealXid)) {
            try {
                getTm().txRollback();
            } finally {
                // Popped in finally so the xid leaves the dealt list even if txRollback throws.
                KdtxRequestContext.popDealedTx(curDealXid);
            }
        }
    }

    @SdkInternal
    @Override
    protected void doCommit() throws Exception {
        String curDealXid = KdtxRequestContext.get().getXid();
        if (curDealXid == null) {
            log.warn("ECSession doCommit error,xid is null!!!");
            return;
        }
        // As in doRollback, removing the list first means an explicit commit plus the listener's
        // fallback commit dispatches the branches only once.
        List<DtxParas> dtxParas = batchMsg.remove(curDealXid);
        if (null != dtxParas) {

            MessagePublisher pub = null;
            // Saved and restored in finally so the caller sees the parent branch id again,
            // whatever the registration or publishing leaves in the context.
            String parentBranchId = KdtxRequestContext.get().getBranchId();

            try {
                if (DtxConfig.canRunMqMode(isRunMqModel())) {
                    // 二阶段设置上下文
                    DtxContext.setRunMqModel(true);
                    // 获取场景对应的消息发布者
                    pub = PublishManager.getPublisher(getScenesCode());
                }

                // 注册和commit操作
                int totalBranches = dtxParas.size();
                // Each branch is removed after it is handled; if one throws, the rest stay in the
                // list, which is already out of the map. With three branches, each gets
                // totalBranch 3 and keeps the seq 0, 1 or 2 that register gave it.
                Iterator<DtxParas> it = dtxParas.iterator();
                while (it.hasNext()) {
                    DtxParas para = it.next();
                    // 循环更新分支数量
                    para.setTotalBranch(totalBranches);
                    // 循环更新事务标识
                    para.setXid(curDealXid);
                    // In MQ mode the branch id is replaced with a newly generated long, so
                    // branches published for one xid do not share an id.
                    if (!DtxConfig.canRunMqMode(isRunMqModel())) {
                        getTm().branchRegister(para);
                    } else {
                        // 重新生成分支事务标识，避免EC模式下分支之间产生冲突
                        para.setBranchId(Long.toString(ID.genLongId()));
                        // Without a publisher the branch is not sent, but it is still removed from
                        // the list.
                        if (null != pub) {
                            pub.publish(para, para.getAppId());
                        }
                    }
                    it.remove();
                }

                // MQ模式下不等待，直接返回
                if (!DtxConfig.canRunMqMode(isRunMqModel())) {
                    // Only the direct mode waits for the manager's commit; in MQ mode the call
                    // returns once publishing is done.
                    getTm().txCommit();
                }
            } finally {
                // 恢复父分支事务标识
                KdtxRequestContext.get().setBranchId(parentBranchId);
                // 无论成功或失败，移除已处理的xid
                KdtxRequestContext.popDealedTx(curDealXid);
                if (null != pub) {
                    pub.close();
                }
            }
        }
    }
    
    @Deprecated
    @SdkDeprecated
    @SdkInternal
    public void setBusinessType(String businessType) throws KdtxException {
        if (StringUtils.isEmpty(businessType)) {
            throw new KdtxException("param businessType can not be null or empty");
        }
        DtxContext.setBusinessType(businessType);
    }
    
    /**
     * Needs a non-empty id list and a business type already set. If an xid exists and the context
     * is not yet committed, phase one is registered, so the manager is updated at once and any
     * failure is wrapped in KdtxException.
     */
    public void setBusinessInfo(List<String> businessIds) throws KdtxException {
        if (CollectionUtils.isEmpty(businessIds)) {
            throw new KdtxException("param businessIds can not be null or empty");
        }
        // 先判断是否设置过业务类型
        if (!DtxContext.isSetBusinessType()) {
            throw new KdtxException("businessType should be setted before set businessInfo or setted in sceneInfo list page");
        }
        DtxContext.setBusinessIds(businessIds);
        //如果已经注册一阶段，在一阶段时更新businessInfo
        if(StringUtils.isNotEmpty(KdtxRequestContext.get().getXid()) && !KdtxRequestContext.get().isCommitted()) {
            //在xid存在时，当前状态已经完成注册，结合最新的根xid状态进行判断
            //若当前已经完成注册可以更新businessInfo，否则不更新：兜底场景
            try {
                getTm().setBusinessInfo();
            } catch (Exception e) {
                throw new KdtxException("setBusinessInfo error:", e);
            }
        }
    }

    public void register(String cloudId, String appId, String serviceName, Param param,String branchScenesCode,List<String> bizIds) throws DtxSdkException {
        // Marks phase one as in progress; the catch below puts committed and first back to true so
        // a failed registration leaves the context as if no transaction were pending, then
        // rethrows.
        KdtxRequestContext.get().setCommitted(false);
        try {
            // step1:提前校验，在数据上设置dbroute，清理、获取分布式事务ID
            // step1.1、判断本地事务是否开启
            AssertUtils.assertTrueAndLog(TX.inTX(), "KdtxMonitorLog local tx has not begin.",
                    new RegisterDtxException(DtxErrorCodeConstants.LOCAL_TX_EMPTY));
            // step1.2、取数据库路由，优先用已写入的路由，否则用AbstractSession的数据库路由
            AssertUtils.assertTrue(getDtxType() != null, new RegisterDtxException(DtxErrorCodeConstants.DTX_NOT_BEGIN));
            // The route key is chosen in this order: the key the local transaction has written,
            // then the session's own dbRoute, then the empty string. The empty string fails the
            // next assertion, so the business database must be written first.
            String writtenRouteKey = TX.getWrittenRouteKey() != null ? TX.getWrittenRouteKey()
                    : dbRoute == null ? "" : dbRoute.getRouteKey();
            AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(writtenRouteKey),
                    "KdtxMonitorLog dbRoute is empty, pls write the business DB first.",
                    new RegisterDtxException(DtxErrorCodeConstants.DB_ROUTE_EMPTY));
            // The resolved route replaces the session's route and is used for the local message
            // table insert below.
            dbRoute = DBRoute.of(writtenRouteKey);
            // step1.3、校验cloudId、appId、serviceName不能为空
            AssertUtils.assertTrueAndLog(
                    StringUtils.isNotEmpty(cloudId) && StringUtils.isNotEmpty(appId) && StringUtils.isNotEmpty(serviceName),
                    "KdtxMonitorLog some param is empty, pls confirm.",
                    new RegisterDtxException(DtxErrorCodeConstants.CLOUDID_OR_APPID_EMPTY));
            // step3:无异常检测后，进行初始化KDTX上下文变量并入本地消息表
            doBegin();
            String xid = KdtxRequestContext.get().getXid();
            AssertUtils.assertTrueAndLog(StringUtils.isNotEmpty(xid),
                    "KdtxMonitorLog xid is empty, pls confirm the tcc is begin.",
                    new RegisterDtxException(DtxErrorCodeConstants.XID_EMPTY));
            // Called only after an xid exists and inside an open local transaction, so the commit
            // or rollback callback can find this session and its buffered branches.
            addCommitListener();
            DtxParas dtxParas = new DtxParas();
            dtxParas.setCloudId(cloudId);
            dtxParas.setAppId(appId);
            dtxParas.setResource(serviceName);
            dtxParas.setParamType("");
            dtxParas.setParam("");
            dtxParas.setSceneCode(getScenesCode());
            // A null branch scene code is stored as an empty string.
            dtxParas.setBranchCode(branchScenesCode == null ? "" : branchScenesCode);
            dtxParas.setBizId(covert2Str(bizIds));
            dtxParas.setTxType(getDtxType().getCode() + "");
            dtxParas.setParasBytes(JsonUtils.serialization(param));
            // 1、向缓存批量队列添加数据
            if (xid == null) {
                throw new KdtxException(DtxErrorCodeConstants.XID_EMPTY);
            }
            // One list per xid, shared by every register call made under that xid.
            List<DtxParas> msgs = batchMsg.computeIfAbsent(xid, k -> new ArrayList<>());

            // 将 tcc 顺序添加至 batchMsg ，更新 seq，对应中间件中的 ID
            dtxParas.setSeq(msgs.size());
            // seq is the list size before the add, so the first branch gets 0, the second 1, and
            // so on, matching the order of dispatch.
            msgs.add(dtxParas);
            // Each branch is also written to the local message table on the resolved route.
            LocalTxDbHelper.insert(dbRoute, xid, dtxParas);

        } catch (Exception e) {
            KdtxRequestContext.get().setCommitted(true);
            KdtxRequestContext.get().setFirst(true);
            throw e;
        }
    }

    /**
     * 校验分布式事务参数大小
     * 
     * @param jsonParam json字符串参数
     */
    private void checkParamSize(String jsonParam) {
        // Length is measured in bytes of the platform default charset, not in characters.
        byte[] bytes = jsonParam.getBytes();
        if (bytes.length > DtxConfig.getMaxParamSize()) {
            throw new RegisterDtxException(DtxErrorCodeConstants.MAX_PARAM_SIZE);
        }
    }

    /**
     * 注册无参数的分支事务
     * 
     * @param cloudId
     * @param appId
     * @param serviceName
     * @throws KDException
     */
    public void register(String cloudId, String appId, String serviceName) throws KDException {
        // An empty bizId becomes a null id list in the String overload.
        register(cloudId, appId, serviceName, null, null, "");
    }

    /**
     * 注册
     * 
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @throws KDException
     */
    public void register(String cloudId, String appId, String serviceName, Param param) throws KDException {
        register(cloudId, appId, serviceName, param, null, "");
    }

    /**
     * 注册
     * 
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @param branchScenesCode
     * @throws KDException
     */
    public void register(String cloudId, String appId, String serviceName, Param param,String branchScenesCode) throws KDException {
        register(cloudId, appId, serviceName, param, branchScenesCode, "");
    }

    /**
     * 注册
     * 
     * @param cloudId
     * @param appId
     * @param serviceName
     * @param param
     * @param branchScenesCode
     * @param bizId
     * @throws DtxSdkException
     */
    public void register(String cloudId, String appId, String serviceName, Param param,String branchScenesCode, String bizId)
            throws DtxSdkException {
        // 将bizId转为列表
        List<String> bizIds = null;
        // A null or empty bizId yields a null list; otherwise it becomes a one-element list passed
        // to the List overload.
        if (StringUtils.isNotEmpty(bizId)) {
            bizIds = new ArrayList<>(1);
            bizIds.add(bizId);
        }
        register(cloudId, appId, serviceName, param, branchScenesCode,bizIds);
    }

}
