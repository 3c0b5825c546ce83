// Stand-in for the platform's DBRoute: names the database a raw SQL statement goes to. Every
// route leads to the one in-memory H2 database of this JVM.
package kd.bos.db;

public class DBRoute {
    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
