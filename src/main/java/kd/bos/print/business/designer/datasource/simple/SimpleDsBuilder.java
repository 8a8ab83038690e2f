/*
 * Turns an entity's metadata into a designer data source tree of insertion-ordered maps. build
 * makes the root node and buildItems recurses from there: fields first, then each entry as a grid
 * node whose items are its own fields and subentries. Basedata fields become nodes whose items are
 * the referenced entity's properties, name and number first, loaded through MetadataDao; other
 * fields get a simplified field type and are sortable.
 */
package kd.bos.print.business.designer.datasource.simple;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.print.business.designer.datasource.DsType;

/**
 * 根据业务实体元数据构建数据源节点：字段、基础资料的属性（名称、编码在前）、单据体（表格数据源）及子单据体。
 */
public class SimpleDsBuilder {

	private static final String PROJECT_NAME = "bos-print-business";

	private final EntityMetadata entity;

	public SimpleDsBuilder(EntityMetadata entity) {
		this.entity = entity;
	}

	/**
	 * @param dsType Main（主数据源）或 Ref（关联数据源，按表格数据源打印）
	 */
	public Map<String, Object> build(DsType dsType) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("Key", entity.getKey());
		node.put("Name", entity.getName());
		node.put("DsType", dsType.getCode());
		// Only a Ref root is marked as a grid; a Main root is not.
		if (dsType == DsType.Ref) {
			node.put("IsDataGridDs", Boolean.TRUE);
		}
		// Top-level entries are tagged Entry; buildItems passes Subentry for every level below.
		node.put("Items", buildItems(entity.getFields(), entity.getEntries(), DsType.Entry));
		return node;
	}

	private List<Map<String, Object>> buildItems(List<Field<?>> fields, List<EntryEntity> entries, DsType entryType) {
		List<Map<String, Object>> items = new ArrayList<>();
		for (Field<?> field : fields) {
			items.add(buildField(field));
		}
		// 单据体、子单据体都是表格数据源
		for (EntryEntity entry : entries) {
			Map<String, Object> node = new LinkedHashMap<>();
			node.put("Key", entry.getKey());
			node.put("Name", entry.getName());
			node.put("DsType", entryType.getCode());
			node.put("IsDataGridDs", Boolean.TRUE);
			// Every deeper level is tagged Subentry, including children of a subentry.
			node.put("Items", buildItems(entry.getFields(), entry.getSubEntries(), DsType.Subentry));
			items.add(node);
		}
		return items;
	}

	private Map<String, Object> buildField(Field<?> field) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("Key", field.getKey());
		node.put("Name", field.getName());
		node.put("IsField", Boolean.TRUE);
		if (field instanceof BasedataField) {
			// 基础资料先提供名称和编码，再提供其余属性
			EntityMetadata base = loadEntity(((BasedataField) field).getBaseEntityNumber());
			List<Map<String, Object>> props = new ArrayList<>();
			props.add(buildProp(field, "name", getPropName(base, "name", ResManager.loadKDString("名称", "SimpleDsBuilder_0", PROJECT_NAME)), "Text", "NameProp"));
			props.add(buildProp(field, "number", getPropName(base, "number", ResManager.loadKDString("编码", "SimpleDsBuilder_1", PROJECT_NAME)), "Text", "NumberProp"));
			if (base != null) {
				for (Field<?> baseField : base.getFields()) {
					// Skips name and number so they are not listed twice.
					if (!"name".equals(baseField.getKey()) && !"number".equals(baseField.getKey())) {
						// Other properties get no flag, only NameProp and NumberProp do.
						props.add(buildProp(field, baseField.getKey(), baseField.getName(), getFieldType(baseField.getType()), null));
					}
				}
			}
			node.put("Items", props);
		} else {
			node.put("FieldType", getFieldType(field.getType()));
			node.put("SortedAble", Boolean.TRUE);
		}
		return node;
	}

	private static String getPropName(EntityMetadata base, String key, String defaultName) {
		// Falls back to defaultName when the base entity is missing or has no field under this
		// key.
		Field<?> baseField = base == null ? null : base.getFieldByKey(key);
		return baseField == null ? defaultName : baseField.getName();
	}

	private Map<String, Object> buildProp(Field<?> parent, String key, String name, String fieldType, String propFlag) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("Key", key);
		node.put("Name", name);
		// Example: field Customer with property Name gives Customer.Name.
		node.put("ViewName", parent.getName() + "." + name);
		node.put("IsField", Boolean.TRUE);
		node.put("FieldType", fieldType);
		node.put("SortedAble", Boolean.TRUE);
		if (propFlag != null) {
			node.put(propFlag, Boolean.TRUE);
		}
		return node;
	}

	private static EntityMetadata loadEntity(String number) {
		String id = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
		// Returns null without reading when no id is registered for the number.
		return id == null ? null : (EntityMetadata) MetadataDao.readMeta(id, MetaCategory.Entity);
	}

	/**
	 * 字段类型：Text-文本、Number-数值、Date-日期
	 */
	private static String getFieldType(String type) {
		// Example: decimal or integer gives Number, date gives Date, anything else, null included,
		// gives Text.
		if ("decimal".equals(type) || "integer".equals(type)) {
			return "Number";
		}
		return "date".equals(type) ? "Date" : "Text";
	}
}
