// Stand-in for the host platform: one cell being packed for the client; source is the column's control.
package kd.bos.form.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int rowIndex;
	private Object formatValue;

	public PackageDataEvent(Object source, int rowIndex, Object formatValue) {
		super(source);
		this.rowIndex = rowIndex;
		this.formatValue = formatValue;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public Object getFormatValue() {
		return formatValue;
	}

	public void setFormatValue(Object formatValue) {
		this.formatValue = formatValue;
	}
}
