// Stand-in for the host platform: a business entity's metadata (fields, entries with sub-entries, workflow flag).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;

public class EntityMetadata extends AbstractMetadata {
	private final boolean workflow;
	private final List<Field<?>> fields;
	private final List<EntryEntity> entries;

	public EntityMetadata(JSONObject doc) {
		super(doc);
		this.workflow = doc.getBooleanValue("workflow");
		this.fields = fields(doc.getJSONArray("fields"));
		this.entries = entries(doc.getJSONArray("entries"));
	}

	public boolean isWorkflow() {
		return workflow;
	}

	/** Fields of the header. */
	public List<Field<?>> getFields() {
		return fields;
	}

	public List<EntryEntity> getEntries() {
		return entries;
	}

	/** A field of the header, an entry or a sub-entry; null if there is none. */
	public Field<?> getFieldByKey(String key) {
		for (Field<?> field : fields) {
			if (field.getKey().equals(key)) {
				return field;
			}
		}
		for (EntryEntity entry : entries) {
			Field<?> field = entry.getFieldByKey(key);
			if (field != null) {
				return field;
			}
		}
		return null;
	}

	static List<EntryEntity> entries(JSONArray array) {
		List<EntryEntity> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				JSONObject e = array.getJSONObject(i);
				list.add(new EntryEntity(e.getString("key"), e.getString("name"), fields(e.getJSONArray("fields")),
						entries(e.getJSONArray("subentries"))));
			}
		}
		return list;
	}

	static List<Field<?>> fields(JSONArray array) {
		List<Field<?>> list = new ArrayList<>();
		if (array != null) {
			for (int i = 0; i < array.size(); i++) {
				JSONObject f = array.getJSONObject(i);
				String type = f.getString("type");
				if ("decimal".equals(type)) {
					list.add(new DecimalField(f.getString("key"), f.getString("name")));
				} else if ("basedata".equals(type)) {
					list.add(new BasedataField(f.getString("key"), f.getString("name"), f.getString("baseEntity")));
				} else {
					list.add(new TextField(f.getString("key"), f.getString("name"), type == null ? "text" : type));
				}
			}
		}
		return list;
	}
}
