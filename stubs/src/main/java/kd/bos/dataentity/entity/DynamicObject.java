// Stand-in for the host platform: a data-entity record; property names ignore case and getters coerce types.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityProperty;
import kd.bos.dataentity.metadata.DataEntityType;

public class DynamicObject {
	private final DataEntityType type;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Map<String, String> names = new LinkedHashMap<>();

	public DynamicObject(String entityName) {
		this(DataEntityType.get(entityName));
	}

	public DynamicObject(DataEntityType type) {
		this.type = type;
	}

	public String getEntityName() {
		return type.getName();
	}

	public DataEntityType getDataEntityType() {
		return type;
	}

	public Object get(String name) {
		String k = name.toLowerCase();
		Object v = values.get(k);
		if (v == null && !values.containsKey(k)) {
			DataEntityProperty p = type.findProperty(name);
			if (p != null && p.isEntry()) {
				return getDynamicObjectCollection(name);
			}
		}
		return v;
	}

	public void set(String name, Object value) {
		String k = name.toLowerCase();
		DataEntityProperty p = type.findProperty(name);
		values.put(k, ValueConverter.coerce(p, value));
		names.put(k, p != null ? p.getName() : name);
	}

	/** True when a value (possibly null) was set for the property. */
	public boolean isValueSet(String name) {
		return values.containsKey(name.toLowerCase());
	}

	/** Names of the declared properties followed by any other property set on this object. */
	public List<String> getPropertyNames() {
		Map<String, String> all = new LinkedHashMap<>();
		for (DataEntityProperty p : type.getProperties()) {
			all.put(p.getName().toLowerCase(), p.getName());
		}
		names.forEach(all::putIfAbsent);
		return new ArrayList<>(all.values());
	}

	public Object getPkValue() {
		return get("id");
	}

	public String getString(String name) {
		return ValueConverter.toStr(get(name));
	}

	public long getLong(String name) {
		return ValueConverter.toLong(get(name));
	}

	public boolean getBoolean(String name) {
		return ValueConverter.toBool(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		Object v = get(name);
		return v instanceof DynamicObject ? (DynamicObject) v : null;
	}

	/** The rows of an entry; an empty collection is created on first access. */
	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		String k = name.toLowerCase();
		Object v = values.get(k);
		if (v instanceof DynamicObjectCollection) {
			return (DynamicObjectCollection) v;
		}
		DataEntityProperty p = type.findProperty(name);
		DataEntityType item = p != null && p.getItemType() != null ? p.getItemType() : DataEntityType.get(name);
		DynamicObjectCollection c = new DynamicObjectCollection(item);
		values.put(k, c);
		names.put(k, p != null ? p.getName() : name);
		return c;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(getEntityName()).append('{');
		names.forEach((k, n) -> sb.append(n).append('=').append(values.get(k)).append(", "));
		if (!names.isEmpty()) {
			sb.setLength(sb.length() - 2);
		}
		return sb.append('}').toString();
	}
}
