// Stand-in for the host platform: an entry (or sub-entry) of a business entity, with its fields and sub-entries.
package kd.bos.metadata.entity;

import java.util.List;

import kd.bos.metadata.entity.commonfield.Field;

public class EntryEntity {
	private final String key;
	private final String name;
	private final List<Field<?>> fields;
	private final List<EntryEntity> subEntries;

	public EntryEntity(String key, String name, List<Field<?>> fields, List<EntryEntity> subEntries) {
		this.key = key;
		this.name = name;
		this.fields = fields;
		this.subEntries = subEntries;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public List<Field<?>> getFields() {
		return fields;
	}

	public List<EntryEntity> getSubEntries() {
		return subEntries;
	}

	Field<?> getFieldByKey(String key) {
		for (Field<?> field : fields) {
			if (field.getKey().equals(key)) {
				return field;
			}
		}
		for (EntryEntity sub : subEntries) {
			Field<?> field = sub.getFieldByKey(key);
			if (field != null) {
				return field;
			}
		}
		return null;
	}
}
