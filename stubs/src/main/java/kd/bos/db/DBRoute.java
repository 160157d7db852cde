// Stand-in for the platform's database routes.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute("workflow");
    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
