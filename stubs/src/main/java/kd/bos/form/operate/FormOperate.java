// Stand-in for the host platform: an operation run on a form (source of the before/after operation events).
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public class FormOperate extends AbstractOperate {
	public FormOperate(String operateKey, LocaleString operateName) {
		super(operateKey, operateName);
	}
}
