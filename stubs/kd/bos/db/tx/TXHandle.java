// Stand-in for the platform: a transaction scope on the store's one connection; the outermost scope commits, or rolls back when any scope was marked.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private static boolean rollbackAll;

    private final boolean outer;

    TXHandle() {
        try {
            Connection connection = DB.getConnection();
            outer = connection.getAutoCommit();
            if (outer) {
                connection.setAutoCommit(false);
                rollbackAll = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public void markRollback() {
        rollbackAll = true;
    }

    @Override
    public void close() {
        if (!outer) {
            return;
        }
        try {
            Connection connection = DB.getConnection();
            if (rollbackAll) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
