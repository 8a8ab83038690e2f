/*
 * Plain bean for one advanced print setting entry: whether it is enabled, and the id of the
 * template used when its condition matches.
 */
package kd.bos.print.business.scheme.entity;

/**
 * 高级打印设置（打印条件）的一项：满足条件时使用的模板（JSON 反序列化，只读启用状态和模板标识）。
 */
public class ComplexSettingItem {

	// 是否启用
	private boolean enable;
	// 模板标识
	private String filtertemplateid;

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
}
