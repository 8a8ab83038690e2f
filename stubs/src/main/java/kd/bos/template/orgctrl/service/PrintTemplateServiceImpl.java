// Stand-in for the host platform: the template module's service telling which print templates of a bill the current user may print with.
package kd.bos.template.orgctrl.service;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * A template of the bill (management table t_bas_printtplinfo, fbillformid = bill) is permitted when the
 * current user holds the grant {@code <bill>/<template id>} (setting kd.perm), at the current org or any org.
 */
public class PrintTemplateServiceImpl {

	/** template id → template number, in the management table's order. */
	public Map<String, String> getUserPermPrintTemplateMap(String billFormNumber) {
		String sql = "select fprinttplid, fnumber from t_bas_printtplinfo where fbillformid = ? order by fid";
		SqlParameter[] params = {new SqlParameter("fbillformid", Types.VARCHAR, billFormNumber)};
		Map<String, String> templates = DB.query(DBRoute.basedata, sql, params, rs -> {
			Map<String, String> map = new LinkedHashMap<>();
			while (rs.next()) {
				map.put(rs.getString(1), rs.getString(2));
			}
			return map;
		});
		RequestContext ctx = RequestContext.get();
		templates.keySet().removeIf(tplId -> PermissionServiceHelper.checkFunctionPermission(ctx.getCurrUserId(),
				ctx.getOrgId(), billFormNumber, tplId) != 1);
		return templates;
	}
}
