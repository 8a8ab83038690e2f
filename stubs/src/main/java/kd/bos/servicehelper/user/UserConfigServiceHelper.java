// Stand-in for the host platform: per-user settings kept in the table t_host_usersetting.
package kd.bos.servicehelper.user;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserConfigServiceHelper {
	public static String getSetting(long userId, String key) {
		return DB.query(DBRoute.basedata, "SELECT fvalue FROM t_host_usersetting WHERE fuserid=? AND fkey=?", new Object[] { userId, key },
				rs -> rs.next() ? rs.getString(1) : null);
	}

	public static void setSetting(long userId, String key, String value) {
		DB.execute(DBRoute.basedata, "MERGE INTO t_host_usersetting (fuserid, fkey, fvalue) KEY (fuserid, fkey) VALUES (?, ?, ?)",
				new Object[] { userId, key, value });
	}
}
