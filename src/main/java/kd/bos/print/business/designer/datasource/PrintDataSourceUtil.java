/*
 * Designer-facing entry points: the main data source with the System node attached, and conversion
 * of saved custom data source definitions into grid nodes.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 设计器数据源：主数据源（含系统数据源）及自定义数据源。
 */
public class PrintDataSourceUtil {

	private PrintDataSourceUtil() {
	}

	/**
	 * @param entityId 业务实体元数据标识
	 */
	public static DataSourceInfo buildDataSource(String entityId) {
		// Passes withSysDs true, so the list holds the main node and then the System node.
		return PrtDataSourceUtil.buildDataSource(entityId, true);
	}

	/**
	 * 自定义数据源定义：{"name","seq","key","fielditems":[{"seq","fieldtype","fieldkey","fieldname"}]}
	 *
	 * @return 自定义数据源节点（表格数据源）
	 */
	public static List buildCustomDataSource(List<Map> customDs) {
		// An empty definition list gives an empty result; a null list throws here.
		List<Map<String, Object>> dataSource = new ArrayList<>(customDs.size());
		for (Map def : customDs) {
			Map<String, Object> node = new LinkedHashMap<>();
			node.put("Key", def.get("key"));
			node.put("Name", def.get("name"));
			node.put("DsType", DsType.Custom.getCode());
			node.put("IsDataGridDs", Boolean.TRUE);
			List<Map<String, Object>> items = new ArrayList<>();
			List<Map> fieldItems = (List<Map>) def.get("fielditems");
			// A definition without fielditems still yields a node, with an empty Items list.
			if (fieldItems != null) {
				for (Map fieldItem : fieldItems) {
					// Keys, names and types pass through as they are, so missing entries become
					// null values in the field node.
					items.add(PrtDataSourceUtil.buildField(fieldItem.get("fieldkey"), fieldItem.get("fieldname"), fieldItem.get("fieldtype")));
				}
			}
			node.put("Items", items);
			dataSource.add(node);
		}
		return dataSource;
	}
}
