// Stand-in for the host platform: a placed control bound to a data source field, text or formula.
package kd.bos.print.api.metedata.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.utils.SerializeUtils;

public class BaseDsControl extends BaseControl {
	public String getDataSource() { return str("dataSource"); }
	public String getDsType() { return str("dsType"); }
	public String getBindField() { return str("bindField"); }
	public String getBindType() { return str("bindType"); }
	public LocaleValue getBindText() { return locale("bindText"); }

	/** Formula items (maps with dataSource, bindField, dsType, formulaName); empty when none. */
	@SuppressWarnings("unchecked")
	public List<Object> getFormulaData() {
		Object v = get("formulaData");
		if (v instanceof String && !((String) v).isBlank()) {
			v = SerializeUtils.fromJsonString((String) v, List.class);
		}
		return v instanceof List ? (List<Object>) v : new ArrayList<>();
	}
}
