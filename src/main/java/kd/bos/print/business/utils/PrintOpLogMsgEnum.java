/*
 * Pairs each template operation's log key with a localizable operation name and a description
 * format. Texts are resolved through ResManager at call time from the built-in text, a resource
 * key and the project name. getDesc then puts the template number into the %s placeholder.
 */
package kd.bos.print.business.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 模板操作日志的操作和描述
 */
public enum PrintOpLogMsgEnum {
	TPL_SAVE("save", "保存", "PrintOpLogMsgEnum_0", "保存打印模板：%s", "PrintOpLogMsgEnum_1"),
	TPL_COPY("copy", "复制", "PrintOpLogMsgEnum_2", "复制打印模板：%s", "PrintOpLogMsgEnum_3");

	private static final String PROJECT_NAME = "bos-print-business";

	private final String opKey;
	private final String opName;
	private final String opNameKey;
	private final String desc;
	private final String descKey;

	PrintOpLogMsgEnum(String opKey, String opName, String opNameKey, String desc, String descKey) {
		this.opKey = opKey;
		this.opName = opName;
		this.opNameKey = opNameKey;
		this.desc = desc;
		this.descKey = descKey;
	}

	public String getOpKey() {
		return opKey;
	}

	public String getOpName() {
		return ResManager.loadKDString(opName, opNameKey, PROJECT_NAME);
	}

	/**
	 * 日志描述，含模板编码
	 */
	public String getDesc(String number) {
		return String.format(ResManager.loadKDString(desc, descKey, PROJECT_NAME), number);
	}
}
