// Stand-in for the host platform: the old sub data grid, printed beside the data grid it belongs to.
package kd.bos.metadata.print.control;

public class SubDataGrid extends DataGrid {
	private String parentGridId;
	private String direction;

	public String getParentGridId() {
		return parentGridId;
	}

	public void setParentGridId(String parentGridId) {
		this.parentGridId = parentGridId;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
}
