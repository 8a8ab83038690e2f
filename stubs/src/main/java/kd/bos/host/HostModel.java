// Stand-in for the host platform: the data model of an open form, a DynamicObject of the form's fields with entry rows.
package kd.bos.host;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HostModel implements IDataModel {
	private final HostView view;
	private DynamicObject data;
	private boolean changed;
	private final Map<String, Integer> focusRows = new HashMap<>();

	HostModel(HostView view, DynamicObject data) {
		this.view = view;
		this.data = data;
	}

	void setData(DynamicObject data) {
		this.data = data;
		focusRows.clear();
		changed = false;
	}

	void setFocusRow(String entryKey, int row) {
		focusRows.put(entryKey.toLowerCase(), row);
	}

	/** The entry holding field {@code key}, or null for a main field. */
	private DataEntityProperty entryOf(String key) {
		DataEntityType t = data.getDataEntityType();
		if (t.findProperty(key) != null) {
			return null;
		}
		for (DataEntityProperty p : t.getProperties()) {
			if (p.isEntry() && p.getItemType() != null && p.getItemType().findProperty(key) != null) {
				return p;
			}
		}
		return null;
	}

	@Override
	public Object getValue(String key) {
		DataEntityProperty entry = entryOf(key);
		if (entry == null) {
			return data.get(key);
		}
		int row = focusRows.getOrDefault(entry.getName().toLowerCase(), 0);
		DynamicObjectCollection rows = data.getDynamicObjectCollection(entry.getName());
		return row < rows.size() ? rows.get(row).get(key) : null;
	}

	@Override
	public void setValue(String key, Object value) {
		DataEntityProperty entry = entryOf(key);
		if (entry != null) {
			setValue(key, value, focusRows.getOrDefault(entry.getName().toLowerCase(), 0));
			return;
		}
		set(data, key, value);
	}

	@Override
	public void setValue(String key, Object value, int row) {
		DataEntityProperty entry = entryOf(key);
		if (entry == null) {
			set(data, key, value);
		} else {
			set(getEntryRowEntity(entry.getName(), row), key, value);
		}
	}

	private void set(DynamicObject o, String key, Object value) {
		Object old = o.get(key);
		o.set(key, value);
		Object now = o.get(key);
		if (!Objects.equals(old, now)) {
			changed = true;
			DataEntityProperty p = o.getDataEntityType().findProperty(key);
			view.firePropertyChanged(p != null ? p : new DataEntityProperty(key, null, null, null));
		}
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int row) {
		return data.getDynamicObjectCollection(entryKey).get(row);
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return data.getDynamicObjectCollection(entryKey).size();
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
		int[] idx = new int[count];
		for (int i = 0; i < count; i++) {
			idx[i] = rows.size();
			// Only blank rows are appended here, and the only side effect is the changed flag. The
			// platform's model also raises add-row events to the plug-ins, and no such event fires
			// in this stub.
			rows.add(BusinessDataServiceHelper.newDynamicObject(rows.getItemType()));
		}
		if (count > 0) {
			changed = true;
		}
		return idx;
	}

	@Override
	public boolean isDataChanged() {
		return changed;
	}

	@Override
	public void setDataChanged(boolean changed) {
		this.changed = changed;
	}
}
