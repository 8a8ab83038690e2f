package kd.bos.print.business.designer.datasource;

/**
 * 数据源类型。编码保存在模板中并与设计器客户端共用，编码与枚举名相同。
 */
public enum DsType {
	// 单据头
	Main("Main"),
	// 单据体
	Entry("Entry"),
	// 子单据体
	Subentry("Subentry"),
	// 关联数据源
	Ref("Ref"),
	// 自定义数据源
	Custom("Custom"),
	// 系统数据源
	Sys("Sys"),
	// 公式
	FORMULA("FORMULA"),
	// 上报数据源
	Report("Report"),
	// 上报数据源分录
	ReportEntry("ReportEntry");

	private final String code;

	DsType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
