package kd.bos.print.business.scheme.entity;

/**
 * 高级打印设置（打印条件）的一项：满足条件时使用的模板（JSON 反序列化，只读启用状态和模板标识）。
 */
public class ComplexSettingItem {

	// 打印方案标识
	private String billProjectId;
	// 是否启用
	private boolean enable;
	// 模板标识
	private String filtertemplateid;
	private String id;
	// 是否按公式过滤
	private boolean temcpyfilterison;
	// 过滤公式
	private String tempprintfilterformula;
	private String filterxdkey;

	public void setBillProjectId(String billProjectId) {
		this.billProjectId = billProjectId;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public String getFiltertemplateid() {
		return filtertemplateid;
	}

	public void setFiltertemplateid(String filtertemplateid) {
		this.filtertemplateid = filtertemplateid;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTemcpyfilterison(boolean temcpyfilterison) {
		this.temcpyfilterison = temcpyfilterison;
	}

	public void setTempprintfilterformula(String tempprintfilterformula) {
		this.tempprintfilterformula = tempprintfilterformula;
	}

	public void setFilterxdkey(String filterxdkey) {
		this.filterxdkey = filterxdkey;
	}
}
