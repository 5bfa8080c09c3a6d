/*
 * The xid is captured inside the try block, while the context holds it; the TM status and branch
 * list are printed after the block closes the local transaction, which is when the branches are
 * completed.
 */
package kd.bos.kdtx.example;

import java.sql.Connection;
import java.sql.ResultSet;

import kd.bos.context.KdtxRequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.DtxParas;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.session.ec.ECSession;

/**
 * A caller's part: a business write and two EC branches in one local transaction; then prints what
 * the TM and the local message table hold.
 */
public class ECSessionExample {

    public static void main(String[] args) throws Exception {
        DBRoute route = DBRoute.of("example");
        // The route's table must exist before the business insert in the transaction.
        DB.execute(route, "create table if not exists bill (bill_no varchar(32))");
        ECSession session = new ECSession();
        session.setScenesCode("sale_order");
        String xid;
        try (TXHandle tx = TX.requiresNew()) {
            // The business write gives the local transaction a written route, which register needs
            // for its message rows.
            DB.execute(route, "insert into bill values (?)", "SO-1");
            session.register("cloud1", "stock", "deductStock");
            Param param = new Param();
            param.put("billNo", "SO-1");
            // Second branch with parameters, no branch code and business id SO-1, so its seq is 1.
            session.register("cloud1", "finance", "createVoucher", param, null, "SO-1");
            xid = KdtxRequestContext.get().getXid();
        }
        System.out.println("xid " + xid + " status " + session.getTm().find(xid).status);
        for (DtxParas b : session.getTm().find(xid).branches) {
            System.out.println("  branch seq " + b.getSeq() + " totalBranch " + b.getTotalBranch() + " id " + b.getBranchId());
        }
        // A fresh connection sees only committed message rows.
        try (Connection con = DB.connect(route.getRouteKey());
                ResultSet rs = con.createStatement().executeQuery("select xid, seq, resource from kdtx_local_tx")) {
            while (rs.next()) {
                System.out.println("  kdtx_local_tx " + rs.getString(1) + " seq " + rs.getInt(2) + " " + rs.getString(3));
            }
        }
    }
}
