/*
 * Drives ECSession the way a caller does: each test opens a local transaction, registers branches
 * and lets try-with-resources close it, which commits or rolls back its connection and then calls
 * the registered listeners that finish the global transaction. Results are checked on two sides,
 * the TM reached through session.getTm() and the kdtx_local_tx rows read over a new connection.
 * The request context is a ThreadLocal that carries over between tests on the same thread, and the
 * MQ and async properties are cleared after each test.
 */
package kd.bos.kdtx.sdk.session.ec;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.common.constant.TxActionType;
import kd.bos.kdtx.common.context.DtxContext;
import kd.bos.kdtx.common.exception.DtxErrorCodeConstants;
import kd.bos.kdtx.common.exception.KdtxException;
import kd.bos.kdtx.sdk.exception.RegisterDtxException;
import kd.bos.kdtx.tm.TmService.GlobalTx;
import kd.bos.mq.MessagePublisher;

/**
 * ECSession as a caller uses it: register, completion when the local transaction ends, business info.
 */
class ECSessionTest {

    private static final DBRoute ROUTE = DBRoute.of("kdtx_test");

    private final ECSession session = new ECSession();

    @AfterEach
    void clearConfig() {
        // Only the two properties the tests set need clearing.
        System.clearProperty("kdtx.mq.enable");
        System.clearProperty("kdtx.commit.async");
    }

    /** Opens a local transaction that has written a business row. */
    private static TXHandle begin() {
        // Pushed before the writes, so the business row joins this transaction and its route
        // becomes the written route register needs.
        TXHandle tx = TX.requiresNew();
        DB.execute(ROUTE, "create table if not exists biz (id int)");
        DB.execute(ROUTE, "insert into biz values (?)", 1);
        return tx;
    }

    /** Registers two branches of app1 in a local transaction and returns the xid. */
    private static String registerTwo(ECSession session, boolean rollback) {
        try (TXHandle tx = begin()) {
            session.register("c1", "app1", "sA");
            session.register("c1", "app1", "sB");
            if (rollback) {
                tx.markRollback();
            }
            // Read before close ends the local transaction.
            return KdtxRequestContext.get().getXid();
        }
    }

    /** The xid's committed local message rows, each as the column expression, in seq order. */
    private static List<String> rows(String xid, String columns) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection con = DB.connect(ROUTE.getRouteKey()); PreparedStatement ps = con.prepareStatement(
                "select " + columns + " from kdtx_local_tx where xid = ? order by seq")) {
            ps.setString(1, xid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                // Only the first column is collected, so callers pass one expression.
                rows.add(rs.getString(1));
            }
        }
        return rows;
    }

    private GlobalTx tm(String xid) {
        return session.getTm().find(xid);
    }

    @Test
    void registerWritesOneMessageRowPerBranchUnderOneXid() throws Exception {
        session.setScenesCode("order");
        Param param = new Param();
        param.put("no", 1);
        String xid;
        try (TXHandle tx = begin()) {
            // The first register begins the global transaction; later ones in the same local
            // transaction reuse its xid.
            session.register("c1", "app1", "s0");
            xid = KdtxRequestContext.get().getXid();
            session.register("c1", "app1", "s1", param);
            session.register("c1", "app1", "s2", param, "b2");
            session.register("c1", "app1", "s3", null, null, "9");
            // A list of business ids is stored comma-joined, here 7,8.
            session.register("c1", "app1", "s4", param, "b4", List.of("7", "8"));
        }
        // Each row is seq, cloud, app, resource, scene, branch code, biz id, tx type and params;
        // tx type 1 is EC's code, the doubled spaces are an empty branch code or biz id, and a
        // null param is stored as the JSON text null.
        assertEquals(List.of("0 c1 app1 s0 order   1 null", "1 c1 app1 s1 order   1 {\"no\":1}",
                "2 c1 app1 s2 order b2  1 {\"no\":1}", "3 c1 app1 s3 order  9 1 null",
                "4 c1 app1 s4 order b4 7,8 1 {\"no\":1}"), rows(xid, "concat_ws(' ', seq, cloud_id, app_id,"
                + " resource, scene_code, branch_code, biz_id, tx_type, utf8tostring(params))"));
    }

    @Test
    void registerErrorsResetTheRequest() {
        // No local transaction is open, so the first check fails.
        assertRegisterFails(DtxErrorCodeConstants.LOCAL_TX_EMPTY, () -> session.register("c1", "app1", "s"));
        try (TXHandle tx = TX.requiresNew()) {
            // A transaction that wrote nothing has no written route.
            assertRegisterFails(DtxErrorCodeConstants.DB_ROUTE_EMPTY, () -> session.register("c1", "app1", "s"));
        }
        try (TXHandle tx = begin()) {
            // An empty app id is rejected even though a route exists.
            assertRegisterFails(DtxErrorCodeConstants.CLOUDID_OR_APPID_EMPTY, () -> session.register("c1", "", "s"));
        }
        // the failed register stored the written route, which a transaction that wrote nothing uses
        try (TXHandle tx = TX.requiresNew()) {
            session.register("c1", "app1", "s");
        }
    }

    private static void assertRegisterFails(String message, Executable register) {
        assertEquals(message, assertThrows(RegisterDtxException.class, register).getMessage());
        // After any failed register the context is back to committed and first, so the next
        // register starts a new global transaction.
        assertTrue(KdtxRequestContext.get().isCommitted() && KdtxRequestContext.get().isFirst());
    }

    @Test
    void commitRegistersBranchesWithTheTm() {
        String xid = registerTwo(session, false);
        // Read after registerTwo returned, that is after the local commit, so completion ran on
        // this thread since async commit is off.
        assertEquals(TxActionType.COMMIT, tm(xid).status);
        DtxParas first = tm(xid).branches.get(0);
        DtxParas second = tm(xid).branches.get(1);
        assertEquals(List.of(xid, xid), List.of(first.getXid(), second.getXid()));
        // Both branches carry the count registered in the local transaction, 2.
        assertEquals(List.of(2, 2), List.of(first.getTotalBranch(), second.getTotalBranch()));
        assertNotEquals(first.getBranchId(), second.getBranchId());
        // The branch id is cleared once the transaction completes.
        assertNull(KdtxRequestContext.get().getBranchId());
        // Completion already popped the xid from the shared set.
        assertFalse(KdtxRequestContext.popDealedTx(xid));
        // A second run on the same thread gets a new xid, showing first was reset after
        // completion.
        assertNotEquals(xid, registerTwo(session, false));
    }

    @Test
    void commitInMqModePublishesEachBranch() {
        // With MQ mode on, branches go to the queue for scene and app instead of the TM, whose
        // status stays null.
        System.setProperty("kdtx.mq.enable", "true");
        session.setScenesCode("mq-sync");
        String xid = registerTwo(session, false);
        DtxParas first = (DtxParas) MessagePublisher.queue("mq-sync", "app1").poll();
        DtxParas second = (DtxParas) MessagePublisher.queue("mq-sync", "app1").poll();
        assertEquals(List.of(xid, xid), List.of(first.getXid(), second.getXid()));
        assertNotEquals(first.getBranchId(), second.getBranchId());
        assertNull(tm(xid).status);
    }

    @Test
    void asyncCommitCarriesTheXid() throws Exception {
        System.setProperty("kdtx.mq.enable", "true");
        // Async commit runs on a new thread, so the test waits up to 10 seconds; a matching xid
        // shows that thread received the caller's xid.
        System.setProperty("kdtx.commit.async", "true");
        session.setScenesCode("mq-async");
        String xid = registerTwo(session, false);
        DtxParas message = (DtxParas) MessagePublisher.queue("mq-async", "app1").poll(10, TimeUnit.SECONDS);
        assertEquals(xid, message.getXid());
    }

    @Test
    void rollbackRollsTheXidBackAndLeavesNoRow() throws Exception {
        // markRollback makes close roll back the connection, removing the business row and both
        // message rows, and the TM records ROLLBACK.
        String xid = registerTwo(session, true);
        assertEquals(TxActionType.ROLLBACK, tm(xid).status);
        assertEquals(List.of(), rows(xid, "seq"));
    }

    @Test
    void nestedLocalTxSuspendsTheOuterDtx() {
        // Runs once per outer ending, COMMIT then ROLLBACK, on the same thread and session.
        for (TxActionType outerEnd : TxActionType.values()) {
            String outerXid;
            try (TXHandle tx = begin()) {
                session.register("c1", "app1", "sA");
                outerXid = KdtxRequestContext.get().getXid();
                // The inner registerTwo opens a second local transaction, so doBegin suspends the
                // outer xid and starts another; closing it completes only the inner xid.
                String innerXid = registerTwo(new ECSession(), false);
                assertEquals(TxActionType.COMMIT, tm(innerXid).status);
                assertEquals(2, tm(innerXid).branches.size());
                // The outer xid stays open while its local transaction is open.
                assertNull(tm(outerXid).status);
                if (outerEnd == TxActionType.ROLLBACK) {
                    tx.markRollback();
                }
            }
            // Closing the outer local transaction resumes the suspended outer xid with the same
            // action.
            assertEquals(outerEnd, tm(outerXid).status);
        }
    }

    @Test
    void businessInfoNeedsTypeAndIdsAndReachesTheTm() {
        // Clears any business info left on this thread by earlier tests.
        DtxContext.remove();
        // Both setters throw here, with no local transaction open.
        assertThrows(KdtxException.class, () -> session.setBusinessType(""));
        assertThrows(KdtxException.class, () -> session.setBusinessInfo(List.of("1")));
        try (TXHandle tx = begin()) {
            session.register("c1", "app1", "s");
            session.setBusinessType("order");
            // An empty id list is rejected even with a type set.
            assertThrows(KdtxException.class, () -> session.setBusinessInfo(List.of()));
            session.setBusinessInfo(List.of("1", "2"));
        }
        // The context still holds the xid after completion, so it finds the finished global
        // transaction.
        GlobalTx gtx = tm(KdtxRequestContext.get().getXid());
        assertEquals("order", gtx.businessType);
        assertEquals(List.of("1", "2"), gtx.businessIds);
        // The thread's business type is cleared once the transaction completes, while the TM keeps
        // it.
        assertNull(DtxContext.getBusinessType());
    }
}
