/*
 * Builds designer data source trees from entity metadata. loadEntity reads the metadata by id and
 * raises a business error when the id is blank or nothing is found; SimpleDsBuilder then turns the
 * entity into a Main or Ref node. buildDataSource can append a fixed System node with print date,
 * printing user, page number and page count, and wraps the list, the entity key and the workflow
 * flag in a DataSourceInfo. buildField has package access so custom data source nodes share the
 * same field shape.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.print.business.designer.datasource.simple.SimpleDsBuilder;

/**
 * 数据源构建：入参 entityId 为业务实体的元数据标识（MetadataDao.getIdByNumber）。
 */
public class PrtDataSourceUtil {

	private static final String PROJECT_NAME = "bos-print-business";
	// 业务实体不存在（关联数据源不存在）
	private static final String ERROR_CODE_NOT_EXIST = "3";
	// 系统数据源标识
	private static final String SYS_DS_KEY = "$DsKey=[System]";

	private PrtDataSourceUtil() {
	}

	/**
	 * 只含业务实体的数据源（不含系统数据源）
	 */
	public static DataSourceInfo buildDataSource(String entityId) {
		return buildDataSource(entityId, false);
	}

	/**
	 * @param entityId 业务实体元数据标识
	 * @param withSysDs 是否附加系统数据源（打印日期、打印人、页码、总页数）
	 */
	public static DataSourceInfo buildDataSource(String entityId, boolean withSysDs) {
		EntityMetadata entity = loadEntity(entityId);
		// Capacity 2 fits the main node plus the optional System node.
		List dataSource = new ArrayList(2);
		dataSource.add(new SimpleDsBuilder(entity).build(DsType.Main));
		if (withSysDs) {
			dataSource.add(buildSysDs());
		}
		// The entity key, not the id passed in, becomes the formId of the result.
		return new DataSourceInfo(entity.getKey(), entity.isWorkflow(), dataSource);
	}

	/**
	 * 关联数据源节点，第一个为关联单据本身（表格数据源）
	 */
	public static List<Map> loadRefDs(String entityId) {
		List<Map> refDs = new ArrayList<>(1);
		// The single element is a Ref node marked as a grid data source.
		refDs.add(new SimpleDsBuilder(loadEntity(entityId)).build(DsType.Ref));
		return refDs;
	}

	private static EntityMetadata loadEntity(String entityId) {
		EntityMetadata entity = null;
		// A blank id skips the metadata read and ends in the not-exists error below.
		if (StringUtils.isNotBlank(entityId)) {
			entity = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
		}
		if (entity == null) {
			String msg = ResManager.loadKDString("业务实体“%s”不存在。", "PrtDataSourceUtil_0", PROJECT_NAME);
			// The id given fills the %s in the message; code 3 marks a missing entity.
			throw new KDBizException(new ErrorCode(ERROR_CODE_NOT_EXIST, msg), entityId);
		}
		return entity;
	}

	private static Map<String, Object> buildSysDs() {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("Key", SYS_DS_KEY);
		node.put("Name", ResManager.loadKDString("系统", "PrtDataSourceUtil_1", PROJECT_NAME));
		node.put("DsType", DsType.Sys.getCode());
		// Field keys are fixed strings; only the display names are localized.
		List<Map<String, Object>> items = new ArrayList<>(4);
		items.add(buildField("PrintDate", ResManager.loadKDString("打印日期", "PrtDataSourceUtil_2", PROJECT_NAME), "Date"));
		items.add(buildField("PrintUser", ResManager.loadKDString("打印人", "PrtDataSourceUtil_3", PROJECT_NAME), "Text"));
		items.add(buildField("PageNo", ResManager.loadKDString("页码", "PrtDataSourceUtil_4", PROJECT_NAME), "Number"));
		items.add(buildField("PageCount", ResManager.loadKDString("总页数", "PrtDataSourceUtil_5", PROJECT_NAME), "Number"));
		node.put("Items", items);
		return node;
	}

	// 字段节点（系统数据源、自定义数据源共用）
	static Map<String, Object> buildField(Object key, Object name, Object fieldType) {
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("Key", key);
		node.put("Name", name);
		// Unlike plain fields from SimpleDsBuilder, these nodes carry no SortedAble flag.
		node.put("IsField", Boolean.TRUE);
		node.put("FieldType", fieldType);
		return node;
	}
}
