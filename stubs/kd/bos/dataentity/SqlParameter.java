/*
 * Stand-in for the platform's SqlParameter: a value bound with its java.sql.Types type; the
 * name is not needed for positional JDBC parameters.
 */
package kd.bos.dataentity;

public class SqlParameter {
    private final int dbType;
    private final Object value;

    public SqlParameter(String name, int dbType, Object value) {
        this.dbType = dbType;
        this.value = value;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }
}
