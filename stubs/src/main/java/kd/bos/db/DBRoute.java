// Stand-in for the host platform: database route (the one route leads to the one stand-in database).
package kd.bos.db;

public class DBRoute {
	public static final DBRoute basedata = new DBRoute();

	private DBRoute() {
	}
}
