// Stand-in for the host platform: loads whole entity objects from the stand-in database ("FromCache" variants read the database too).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityType;
import kd.bos.orm.EntityStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	/** A new object: the view's field defaults, else zero / false for numeric and boolean fields. */
	public static DynamicObject newDynamicObject(String entityName) {
		return newDynamicObject(DataEntityType.get(entityName));
	}

	/** A new object of the type (also an entry row's type, which has no entity name of its own). */
	public static DynamicObject newDynamicObject(DataEntityType type) {
		DynamicObject o = new DynamicObject(type);
		for (DataEntityProperty p : type.getProperties()) {
			if (p.getDefaultValue() != null) {
				o.set(p.getName(), p.getDefaultValue());
				continue;
			}
			switch (p.getType()) {
			case "long":
			case "int":
				o.set(p.getName(), 0L);
				break;
			case "decimal":
				o.set(p.getName(), BigDecimal.ZERO);
				break;
			case "boolean":
				o.set(p.getName(), false);
				break;
			default:
				break;
			}
		}
		return o;
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		return loadSingle(pk, entityName, null);
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
		return first(EntityStore.query(entityName, selectFields, new QFilter[] { new QFilter("id", "=", pk) }, null, 1));
	}

	public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
		return first(EntityStore.query(entityName, selectFields, filters, null, 1));
	}

	public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
		return EntityStore.query(entityName, selectFields, filters, null, 0).toArray(new DynamicObject[0]);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
		Map<Object, DynamicObject> m = new LinkedHashMap<>();
		for (DynamicObject o : EntityStore.query(entityName, selectFields, filters, null, 0)) {
			m.put(o.getPkValue(), o);
		}
		return m;
	}

	/** Objects by pk, in the order of the given pks (missing ones are left out). */
	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
		Map<Object, DynamicObject> m = new LinkedHashMap<>();
		if (pks == null || pks.length == 0) {
			return m;
		}
		Map<String, DynamicObject> byKey = new LinkedHashMap<>();
		for (DynamicObject o : EntityStore.query(entityName, null, new QFilter[] { new QFilter("id", "in", pks) }, null, 0)) {
			byKey.put(String.valueOf(o.getPkValue()), o);
		}
		for (Object pk : pks) {
			DynamicObject o = byKey.get(String.valueOf(pk));
			if (o != null) {
				m.put(o.getPkValue(), o);
			}
		}
		return m;
	}

	private static DynamicObject first(DynamicObjectCollection c) {
		return c.isEmpty() ? null : c.get(0);
	}
}
