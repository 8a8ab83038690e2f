// Stand-in for the host platform: an operation of a form (key and display name).
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {
	private final String operateKey;
	private final LocaleString operateName;

	protected AbstractOperate(String operateKey, LocaleString operateName) {
		this.operateKey = operateKey;
		this.operateName = operateName;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public LocaleString getOperateName() {
		return operateName;
	}
}
