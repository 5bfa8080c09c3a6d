package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.id.ID;

/**
 * Stand-in for the platform's local transaction handle: one JDBC connection per route written,
 * committed or rolled back on close, then the listeners are told.
 */
public class TXHandle implements AutoCloseable {

    private final long id = ID.genLongId();
    /* by route, in the order written */
    final Map<String, Connection> connections = new LinkedHashMap<>();
    final List<CommitListener> listeners = new ArrayList<>();
    private boolean rollback;

    public long id() {
        return id;
    }

    public void markRollback() {
        rollback = true;
    }

    public Connection connection(String routeKey) throws SQLException {
        Connection con = connections.get(routeKey);
        if (con == null) {
            con = DB.connect(routeKey);
            con.setAutoCommit(false);
            connections.put(routeKey, con);
        }
        return con;
    }

    @Override
    public void close() {
        try {
            for (Connection con : connections.values()) {
                if (rollback) {
                    con.rollback();
                } else {
                    con.commit();
                }
                con.close();
            }
        } catch (SQLException e) {
            throw new KDException("local tx end error", e);
        } finally {
            TX.stack.get().remove(this);
        }
        for (CommitListener listener : listeners) {
            if (rollback) {
                listener.onRollbacked();
            } else {
                listener.onCommitted();
            }
        }
    }
}
