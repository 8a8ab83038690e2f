/*
 * Scopes for print resources, each carrying the string code stored in the database column.
 */
package kd.bos.print.business.metedata.bean;

/**
 * 打印资源的使用范围（存于 t_svc_printresource.fpowerscope）
 */
public enum ResPowerScope {
	// 租户内可用
	POWER_TENANT("1");

	private final String code;

	ResPowerScope(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
