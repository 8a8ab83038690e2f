// Stand-in for the host platform: a grid row; rowType "Normal" (title), "Detail" (data) or "Statistic" (total).
package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.control.BaseControl;

public class LayoutGridRow extends BaseControl {
	public String getRowType() { return str("rowType"); }
}
