// Stand-in for the host platform: a data grid (one row per entry row), possibly with sub grids.
package kd.bos.print.api.metedata.control.grid.datagrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.print.api.metedata.control.BaseControl;

public class DataGrid extends BaseControl {
	/** Ids of the sub grids (a list or a comma text); empty when none. */
	public List<String> getSubGridId() {
		Object v = get("subGridId");
		List<String> ids = new ArrayList<>();
		if (v instanceof List) {
			((List<?>) v).forEach(o -> ids.add(String.valueOf(o)));
		} else if (v != null && !v.toString().isBlank()) {
			ids.addAll(Arrays.asList(v.toString().split(",")));
		}
		return ids;
	}
}
