// Stand-in for the host platform: a list of records (query result or entry rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.DataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DataEntityType itemType;
	private final transient DynamicObject parent;

	public DynamicObjectCollection() {
		this(null, null);
	}

	public DynamicObjectCollection(DataEntityType itemType, DynamicObject parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectCollection(DataEntityType itemType, DynamicObject parent, Collection<DynamicObject> rows) {
		this(itemType, parent);
		addAll(rows);
	}

	public DataEntityType getItemType() {
		return itemType;
	}

	public DynamicObject getParent() {
		return parent;
	}

	/** Appends a new empty row of the item type. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(itemType != null ? itemType : DataEntityType.get(""));
		add(row);
		return row;
	}
}
