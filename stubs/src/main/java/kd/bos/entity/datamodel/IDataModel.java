// Stand-in for the host platform: the data model of a form (one DynamicObject of the form's fields and its entry rows).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public interface IDataModel {
	Object getValue(String key);

	/** For a field of an entry: the entry's focus row (row 0 unless another row was clicked). */
	void setValue(String key, Object value);

	void setValue(String key, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getEntryRowEntity(String entryKey, int row);

	int getEntryRowCount(String entryKey);

	int[] batchCreateNewEntryRow(String entryKey, int count);

	boolean isDataChanged();

	void setDataChanged(boolean changed);
}
