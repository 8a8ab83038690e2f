// Stand-in for the host platform: a list of records (query result or entry rows).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.DataEntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private final transient DataEntityType itemType;

	public DynamicObjectCollection() {
		this(null);
	}

	public DynamicObjectCollection(DataEntityType itemType) {
		this.itemType = itemType;
	}

	public DataEntityType getItemType() {
		return itemType;
	}
}
