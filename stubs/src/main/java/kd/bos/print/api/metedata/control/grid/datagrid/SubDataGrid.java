// Stand-in for the host platform: a sub grid beside ("right"/"left") its parent data grid.
package kd.bos.print.api.metedata.control.grid.datagrid;

public class SubDataGrid extends DataGrid {
	public String getParentGridId() { return str("parentGridId"); }
	public String getSubGridDirection() { return str("subGridDirection"); }
}
