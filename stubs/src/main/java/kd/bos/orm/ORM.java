// Stand-in for the host platform: ORM query entry.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
	private final ORMHint hint = new ORMHint();

	public static ORM create() {
		return new ORM();
	}

	public ORMHint hint() {
		return hint;
	}

	public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return EntityStore.query(entityName, selectFields, filters, orderBy, 0);
	}
}
