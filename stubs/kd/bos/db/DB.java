/*
 * Stand-in for the platform's DB: runs the SQL as given over JDBC on the PostgreSQL meta
 * database. The connection comes from the system properties meta.db.url, meta.db.user and
 * meta.db.password, whose defaults point at the database that stubs/metadb.sh sets up. Any
 * failure comes out as an unchecked exception.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import kd.bos.dataentity.SqlParameter;

public class DB {
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, new Object[0], handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sqlBuilder, ResultSetHandler<T> handler) {
        return query(route, sqlBuilder.getSql(), sqlBuilder.getParams(), handler);
    }

    /**
     * Binds params in order; a SqlParameter is bound with its own type.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection conn = DriverManager.getConnection(
                System.getProperty("meta.db.url", "jdbc:postgresql://localhost:5432/meta"),
                System.getProperty("meta.db.user", "meta"),
                System.getProperty("meta.db.password", "meta"));
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                if (params[i] instanceof SqlParameter) {
                    SqlParameter param = (SqlParameter) params[i];
                    ps.setObject(i + 1, param.getValue(), param.getDbType());
                } else {
                    ps.setObject(i + 1, params[i]);
                }
            }
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("query failed: " + sql, e);
        }
    }
}
