// Stand-in for the host platform: a row of the old data grid; rowType "normal", "detail", "Statistic" or a group type.
package kd.bos.metadata.print.control;

public class DataRow extends BaseContainer<DataRow> {
	private String rowType;
	private boolean autoAdjustHeight;

	public String getRowType() {
		return rowType;
	}

	public void setRowType(String rowType) {
		this.rowType = rowType;
	}

	public boolean isAutoAdjustHeight() {
		return autoAdjustHeight;
	}

	public void setAutoAdjustHeight(boolean autoAdjustHeight) {
		this.autoAdjustHeight = autoAdjustHeight;
	}
}
