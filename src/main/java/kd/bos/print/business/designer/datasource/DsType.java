package kd.bos.print.business.designer.datasource;

/**
 * 数据源类型。编码保存在模板中并与设计器客户端共用，编码与枚举名相同。
 */
public enum DsType {
	// 单据头
	Main,
	// 单据体
	Entry,
	// 子单据体
	Subentry,
	// 关联数据源
	Ref,
	// 自定义数据源
	Custom,
	// 系统数据源
	Sys,
	// 公式
	FORMULA,
	// 上报数据源
	Report,
	// 上报数据源分录
	ReportEntry;

	public String getCode() {
		return name();
	}
}
