// Stand-in for the host platform: plain queries on entities (selected fields only).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
		return EntityStore.query(entityName, selectFields, filters, orderBy, 0);
	}

	public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
		DynamicObjectCollection c = EntityStore.query(entityName, selectFields, filters, null, 1);
		return c.isEmpty() ? null : c.get(0);
	}

	public static boolean exists(String entityName, QFilter[] filters) {
		return EntityStore.exists(entityName, filters);
	}

	public static boolean exists(String entityName, Object pk) {
		return pk != null && EntityStore.exists(entityName, new QFilter[] { new QFilter("id", "=", pk) });
	}
}
