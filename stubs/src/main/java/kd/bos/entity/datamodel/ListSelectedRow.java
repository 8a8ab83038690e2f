// Stand-in for the host platform: a selected list row (primary key and position in the list).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;
	private int rowKey;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public ListSelectedRow(Object primaryKeyValue, int rowKey) {
		this(primaryKeyValue);
		this.rowKey = rowKey;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public int getRowKey() {
		return rowKey;
	}

	@Override
	public String toString() {
		return rowKey + ":" + primaryKeyValue;
	}
}
