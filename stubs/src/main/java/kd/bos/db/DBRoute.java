// Stand-in for the host platform (kd.bos): names a database; the stand-in has one.
package kd.bos.db;

public class DBRoute {
    private final String key;

    private DBRoute(String key) {
        this.key = key;
    }

    public static DBRoute of(String key) {
        return new DBRoute(key);
    }
}
