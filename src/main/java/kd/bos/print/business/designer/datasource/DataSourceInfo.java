/*
 * Holds the result of building one form's data sources; the fields are final but the list is kept
 * by reference, so callers can append nodes to it.
 */
package kd.bos.print.business.designer.datasource;

import java.util.List;

/**
 * 一个业务单据的数据源：单据标识、是否含工作流、数据源节点树（可追加）。
 */
public class DataSourceInfo {

	private final String formId;
	private final boolean containWf;
	/**
	 * Raw list of node maps; PrtDataSourceUtil puts the main node first and the System node second
	 * when that is requested.
	 */
	private final List dataSource;

	public DataSourceInfo(String formId, boolean containWf, List dataSource) {
		this.formId = formId;
		this.containWf = containWf;
		this.dataSource = dataSource;
	}

	/**
	 * @return 单据标识（表单编码）
	 */
	public String getFormId() {
		return formId;
	}

	public boolean isContainWf() {
		return containWf;
	}

	public List getDataSource() {
		return dataSource;
	}
}
