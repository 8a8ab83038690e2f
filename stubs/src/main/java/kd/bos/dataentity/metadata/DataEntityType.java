// Stand-in for the host platform: an entity type built from a view file or an annotated bean.
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.ViewRegistry;

public class DataEntityType implements IDataEntityType {
	private static final Map<String, DataEntityType> CACHE = new ConcurrentHashMap<>();

	private final String name;
	private final String alias;
	private final Map<String, DataEntityProperty> props = new LinkedHashMap<>();

	public DataEntityType(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	/** The type of an entity or form: from its view when there is one, else an open type with no declared fields. */
	public static DataEntityType get(String entity) {
		DataEntityType t = CACHE.get(entity);
		if (t == null) {
			JSONObject view = ViewRegistry.entityView(entity);
			if (view == null) {
				t = new DataEntityType(entity, null);
			} else {
				t = new DataEntityType(entity, view.getString("table"));
				t.addFields(view.getJSONArray("fields"));
				JSONArray entries = view.getJSONArray("entries");
				if (entries != null) {
					for (int i = 0; i < entries.size(); i++) {
						JSONObject e = entries.getJSONObject(i);
						String key = e.getString("key");
						DataEntityType item = new DataEntityType(key, e.getString("table"));
						item.addFields(e.getJSONArray("fields"));
						DataEntityProperty p = new DataEntityProperty(key, "entry", null, null);
						p.setItemType(item);
						t.add(p);
					}
				}
			}
			CACHE.put(entity, t);
		}
		return t;
	}

	private void addFields(JSONArray fields) {
		if (fields == null || fields.stream().noneMatch(f -> "id".equalsIgnoreCase(((JSONObject) f).getString("key")))) {
			add(new DataEntityProperty("id", "long", null, null));
		}
		if (fields != null) {
			for (int i = 0; i < fields.size(); i++) {
				JSONObject f = fields.getJSONObject(i);
				String type = f.getString("type");
				DataEntityProperty p = new DataEntityProperty(f.getString("key"), "checkbox".equals(type) ? "boolean" : type, f.getString("entity"), f.getString("column"));
				p.setDefaultValue(f.get("default"));
				add(p);
			}
		}
	}

	public void add(DataEntityProperty p) {
		props.put(p.getName().toLowerCase(), p);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public DataEntityProperty findProperty(String name) {
		return name == null ? null : props.get(name.toLowerCase());
	}

	@Override
	public List<DataEntityProperty> getProperties() {
		return new ArrayList<>(props.values());
	}

	@Override
	public String toString() {
		return name + props.values();
	}
}
