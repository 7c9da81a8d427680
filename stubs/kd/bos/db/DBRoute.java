/*
 * Stand-in for the platform's DBRoute: names the database a query runs on; only the meta route
 * is used here, and DB connects to it through the meta.db.* system properties.
 */
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute();
}
