package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's database access: one in-memory H2 database per route, holding the
 * local message table; statements run in the thread's open local transaction, else auto-committed.
 */
public class DB {

    public static int execute(DBRoute route, String sql, Object... params) {
        try {
            if (TX.inTX()) {
                return run(TX.__getTXContext().connection(route.getRouteKey()), sql, params);
            }
            try (Connection con = connect(route.getRouteKey())) {
                return run(con, sql, params);
            }
        } catch (SQLException e) {
            throw new KDException("execute sql error: " + sql, e);
        }
    }

    public static Connection connect(String routeKey) throws SQLException {
        return DriverManager.getConnection("jdbc:h2:mem:" + routeKey
                + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:kdtx_local_tx.sql'");
    }

    private static int run(Connection con, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }
}
