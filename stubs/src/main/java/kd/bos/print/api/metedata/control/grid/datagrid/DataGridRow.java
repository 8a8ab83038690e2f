// Stand-in for the host platform: a row of a data grid, optionally merged by a field.
package kd.bos.print.api.metedata.control.grid.datagrid;

import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGridRow;

public class DataGridRow extends LayoutGridRow {
	public String getMergeByField() { return str("mergeByField"); }
	public String getMergeSummaryField() { return str("mergeSummaryField"); }
}
