/*
 * Publishes the parameter names shared by the sort setting form and the designer through static
 * getters; the plugin defines no event handling of its own.
 */
package kd.bos.print.business.designer.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 表格排序设置（ide_sortfieldsetting）插件，设计器按这里的参数名传入自定义参数。
 */
public class SortFieldSettingPlugin extends AbstractFormPlugin {

	// 设计器中已有的排序设置
	private static final String FORM_PARAM_SORT_SETTINGS = "sortSettings";
	// 表格控件标识
	private static final String CUSTOM_PARAM_DATA_GRID_ID = "dataGridId";
	// 表格绑定的数据源标识
	private static final String CUSTOM_PARAM_DATA_SOURCE = "dataSource";
	// 可排序字段
	private static final String CUSTOM_PARAM_SORT_FIELDS = "sortFields";

	/**
	 * The one form parameter name; the three getters below give custom parameter names.
	 */
	public static String getFormParamSortSettings() {
		return FORM_PARAM_SORT_SETTINGS;
	}

	public static String getCustomParamDataGridId() {
		return CUSTOM_PARAM_DATA_GRID_ID;
	}

	public static String getCustomParamDataSource() {
		return CUSTOM_PARAM_DATA_SOURCE;
	}

	public static String getCustomParamSortFields() {
		return CUSTOM_PARAM_SORT_FIELDS;
	}
}
