// Stand-in for the host platform: rows queried for a list.
package kd.bos.entity.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QueryResult {
	private final DynamicObjectCollection collection;

	public QueryResult(DynamicObjectCollection collection) {
		this.collection = collection;
	}

	public DynamicObjectCollection getCollection() {
		return collection;
	}
}
