// Stand-in for the host platform: database route (all routes lead to the one stand-in database).
package kd.bos.db;

public class DBRoute {
	public static final DBRoute basedata = new DBRoute("sys");
	public static final DBRoute base = basedata;
	public static final DBRoute meta = new DBRoute("meta");
	private final String routeKey;

	public DBRoute(String routeKey) {
		this.routeKey = routeKey;
	}

	public String getRouteKey() {
		return routeKey;
	}
}
