// Stand-in for the host platform: permission checks answered from grants only: the setting kd.perm (current user,
// "entity/item" or "entity/item@orgId", comma separated) and the table t_host_permgrant (upgrade mappings write there).
// Optional setting kd.perm.items: the defined "entity/item" pairs that upgrade mappings may target.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.model.PermResult;

public class PermissionServiceHelper {
	private static final Map<String, String> ITEM_NAMES = new HashMap<>();
	static {
		ITEM_NAMES.put("47150e89000000ac", "查看");
		ITEM_NAMES.put("4715a0df000000ac", "修改");
		ITEM_NAMES.put("47156aff000000ac", "新增");
	}

	public static int checkFunctionPermission(long userId, long orgId, String entityNumber, String permItemId) {
		return hasGrant(userId, orgId, entityNumber, permItemId) ? 1 : 0;
	}

	public static int checkPermission(Long userId, Long orgId, String orgViewType, String appId, String entityNumber, String permItemId) {
		return hasGrant(userId == null ? 0 : userId, orgId == null ? 0 : orgId, entityNumber, permItemId) ? 1 : 0;
	}

	public static String getPermItemNameById(String permItemId) {
		return ITEM_NAMES.getOrDefault(permItemId, permItemId);
	}

	/** Grants of the setting kd.perm as {entity, item, orgId or null}. */
	private static List<Object[]> settingGrants() {
		List<Object[]> l = new ArrayList<>();
		for (String g : System.getProperty("kd.perm", "").split(",")) {
			g = g.trim();
			int slash = g.indexOf('/');
			if (slash <= 0) {
				continue;
			}
			int at = g.lastIndexOf('@');
			String item = at > slash ? g.substring(slash + 1, at) : g.substring(slash + 1);
			Long org = at > slash ? Long.valueOf(g.substring(at + 1).trim()) : null;
			l.add(new Object[] { g.substring(0, slash).trim(), item.trim(), org });
		}
		return l;
	}

	private static boolean hasGrant(long userId, long orgId, String entity, String item) {
		if (userId == RequestContext.get().getCurrUserId()) {
			for (Object[] g : settingGrants()) {
				if (g[0].equals(entity) && g[1].equals(item) && (g[2] == null || (Long) g[2] == orgId)) {
					return true;
				}
			}
		}
		return DB.query(DBRoute.basedata, "SELECT 1 FROM t_host_permgrant WHERE fuserid=? AND fentity=? AND fpermitem=? AND (forgid=-1 OR forgid=?)",
				new Object[] { userId, entity, item, orgId }, rs -> rs.next());
	}

	/**
	 * Rows {oldEntity, oldItem, newEntity, newItem, adminEntryIds}: every user holding the old item on the old entity
	 * also gets the new item on the new entity. Empty rows are skipped. A row with a missing entity or item, or whose new
	 * item is not defined (when the setting kd.perm.items lists the defined "entity/item" pairs), fails the whole call:
	 * nothing of it is kept and the reason is appended to processInfo.
	 */
	public static PermResult appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder processInfo) {
		try (TXHandle h = TX.required()) {
			for (Object[] row : rows) {
				if (row == null || row.length == 0) {
					continue;
				}
				String msg = null;
				if (row.length < 4 || StringUtils.isBlank(row[0]) || StringUtils.isBlank(row[1]) || StringUtils.isBlank(row[2]) || StringUtils.isBlank(row[3])) {
					msg = "invalid permission item mapping: " + java.util.Arrays.deepToString(row) + ";";
				} else if (!isDefined(row[2].toString(), row[3].toString())) {
					msg = "permission item " + row[3] + " of " + row[2] + " does not exist;";
				}
				if (msg != null) {
					h.markRollback();
					processInfo.append(msg);
					return new PermResult(false);
				}
				String oldEntity = row[0].toString();
				String oldItem = row[1].toString();
				List<Object[]> holders = DB.query(DBRoute.basedata,
						"SELECT fuserid, forgid FROM t_host_permgrant WHERE fentity=? AND fpermitem=?", new Object[] { oldEntity, oldItem }, rs -> {
							List<Object[]> l = new ArrayList<>();
							while (rs.next()) {
								l.add(new Object[] { rs.getLong(1), rs.getLong(2) });
							}
							return l;
						});
				for (Object[] g : settingGrants()) {
					if (g[0].equals(oldEntity) && g[1].equals(oldItem)) {
						holders.add(new Object[] { RequestContext.get().getCurrUserId(), g[2] });
					}
				}
				for (Object[] u : holders) {
					grant((Long) u[0], row[2].toString(), row[3].toString(), (Long) u[1]);
				}
			}
		}
		return new PermResult(true);
	}

	private static boolean isDefined(String entity, String item) {
		String defined = System.getProperty("kd.perm.items");
		if (defined == null) {
			return true;
		}
		for (String d : defined.split(",")) {
			if (d.trim().equals(entity + "/" + item)) {
				return true;
			}
		}
		return false;
	}

	/** Stores a grant (kept once); a null org means every org. */
	private static void grant(long userId, String entity, String item, Long orgId) {
		DB.execute(DBRoute.basedata, "MERGE INTO t_host_permgrant (fuserid, fentity, fpermitem, forgid) KEY (fuserid, fentity, fpermitem, forgid) VALUES (?, ?, ?, ?)",
				new Object[] { userId, entity, item, orgId == null ? -1L : orgId });
	}
}
