/*
 * Reads print settings from the basedata database with parameterized queries and returns plain
 * maps. One query reads a bill's print condition row by form id. The other joins template metadata
 * with management info and current-language names for a list of ids. The private constructor
 * leaves only the static methods.
 */
package kd.bos.print.business.scheme.dao;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.SqlParameter;

/**
 * 高级打印设置（打印条件）及其引用模板的查询。
 */
public class PrintConditionDao {

	private PrintConditionDao() {
	}

	/**
	 * 单据的打印条件：{"condition": 打印条件 JSON 数组, "printsteptask": 是否分步打印, "istrueescape": 是否转义}，未设置时为空 Map
	 *
	 * @param billFormNumber 单据标识
	 */
	public static Map<String, Object> getPrintConditionByBillNumber(String billFormNumber) {
		String sql = "select fcondition, fprintsteptask, fistrueescape from t_svc_printcondition where fbillformid = ?";
		SqlParameter[] params = new SqlParameter[]{new SqlParameter("fbillformid", Types.VARCHAR, billFormNumber)};
		return DB.query(DBRoute.basedata, sql, params, rs -> {
			Map<String, Object> condition = new HashMap<>(4);
			// Only the first matching row is read. With no row the map is empty rather than null,
			// so callers must check for the "condition" key.
			if (rs.next()) {
				condition.put("condition", rs.getString("fcondition"));
				// Flags are stored as strings, and only exactly "1" gives true; null, "0" or any
				// other value gives false.
				condition.put("printsteptask", "1".equals(rs.getString("fprintsteptask")));
				condition.put("istrueescape", "1".equals(rs.getString("fistrueescape")));
			}
			return condition;
		});
	}

	/**
	 * 按模板标识查询存在的模板：metaId 模板标识，name 当前语言的模板名称，enable 管理行的启用状态（"1" 启用）
	 *
	 * @param ids 模板标识
	 */
	public static List<Map<String, Object>> getPrintTemplateById(List<String> ids) {
		// Returns early on an empty list, so no IN clause without values is built.
		if (ids.isEmpty()) {
			return Collections.emptyList();
		}
		SqlBuilder sql = new SqlBuilder();
		sql.append("select m.fid, i.fenable, l.fname from t_svc_printmeta m")
				.append(" left join t_bas_printtplinfo i on i.fprinttplid = m.fid")
				.append(" left join t_bas_printtplinfo_l l on l.fid = i.fid and l.flocaleid = ?", RequestContext.get().getLang().toString())
				.append(" where")
				.appendIn("m.fid", ids);
		return DB.query(DBRoute.basedata, sql, rs -> {
			List<Map<String, Object>> templates = new ArrayList<>(ids.size());
			while (rs.next()) {
				Map<String, Object> template = new HashMap<>(4);
				template.put("metaId", rs.getString("fid"));
				template.put("name", rs.getString("fname"));
				template.put("enable", rs.getString("fenable"));
				templates.add(template);
			}
			return templates;
		});
	}
}
